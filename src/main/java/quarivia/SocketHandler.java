package quarivia;

/**
 * Type of WpApiServer's connection field, which nothing sets; the clients are ClientSession objects.
 */
class SocketHandler
{
}
