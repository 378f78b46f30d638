/*
 * Holds one record of thirteen text fields plus an integer flags word, moved to and from a single
 * tab-separated line. parseLine fills the fields column by column in a fixed order, and toLine
 * writes them back in that same order with a tab after each value. Flags go through Engine's
 * string and int conversions both ways. A record built with an Engine can stamp that engine's
 * stateTimestamp through refreshState.
 */
package quarivia;

public class TabRecord {
    public final static int CODE_1 = 1;
    public final static int CODE_2 = 2;
    public final static int CODE_3 = 3;
    public final static int CODE_4 = 4;
    public final static int CODE_5 = 5;
    public final static int CODE_6 = 6;
    public final static int CODE_7 = 7;
    public final static int CODE_8 = 8;
    public final static int CODE_9 = 9;
    public final static int CODE_10 = 10;
    public final static int CODE_11 = 11;
    public final static int CODE_12 = 12;
    public final static int CODE_13 = 13;
    public final static int CODE_14 = 14;
    public final static int CODE_15 = 15;
    public final static int CODE_16 = 16;

    /**
     * Title is the only field with a non-empty default; it keeps "Unknown" unless a first column
     * is parsed.
     */
    public String title = "Unknown";
    public String summary = "";
    public String link = "";
    public String date = "";
    public String category = "";
    public String tags = "";
    public String extra = "";
    public String notes = "";
    public String source = "";
    public String owner = "";
    public String status = "";
    public String path = "";
    public String comment = "";
    /**
     * Stored as the fourteenth column and converted through Engine on read and write.
     */
    int flags = 0;

    Engine listener = null;

    /**
     * Fields keep their defaults; the engine is kept only for refreshState.
     */
    public TabRecord(Engine listen) {
        super();
        listener = listen;
    }

    /**
     * The result of parseLine is dropped, so callers cannot tell whether the link column was
     * found.
     */
    public TabRecord(String data) {
        super();
        parseLine(data);
    }

    // Reads tab-terminated columns; returns true once the third column has been read.
    public boolean parseLine(String data) {
        // Input under three characters leaves every field at its default and returns false.
        if (data.length() < 3) return false;
        boolean hasLink = false;
        int colnum = 0;
        int pos = 0;
        StringBuilder sb = new StringBuilder();
        while (pos < data.length()) {
            // A column is stored only when its closing tab is seen, so text after the last tab is
            // dropped: "a\tb\tc" sets title and summary, leaves link empty and returns false.
            if (data.charAt(pos) == '\t') {
                colnum++;
                // Stops at a fifteenth tab, ignoring any further columns.
                if (colnum > 14) break;
                String val = sb.toString();
                switch(colnum) {
                    case 1: title = val; break;
                    case 2: summary = val; break;
                    case 3: link = val; hasLink = true; break;
                    case 4: date = val; break;
                    case 5: category = val; break;
                    case 6: tags = val; break;
                    case 7: extra = val; break;
                    case 8: notes = val; break;
                    case 9: source = val; break;
                    case 10: owner = val; break;
                    case 11: status = val; break;
                    case 12: path = val; break;
                    case 13: comment = val; break;
                    case 14: flags = Engine.stringToInt(val); break;
                }
                sb.setLength(0);
            } else {
                sb.append(data.charAt(pos));
            }
            pos++;
        }
        return hasLink;
    }

    public String toLine() {
        StringBuilder rc = new StringBuilder();
        rc.append(title);
        rc.append('\t');
        rc.append(summary);
        rc.append('\t');
        rc.append(link);
        rc.append('\t');
        rc.append(date);
        rc.append('\t');
        rc.append(category);
        rc.append('\t');
        rc.append(tags);
        rc.append('\t');
        rc.append(extra);
        rc.append('\t');
        rc.append(notes);
        rc.append('\t');
        rc.append(source);
        rc.append('\t');
        rc.append(owner);
        rc.append('\t');
        rc.append(status);
        rc.append('\t');
        rc.append(path);
        rc.append('\t');
        rc.append(comment);
        rc.append('\t');
        rc.append(Engine.intToString(flags));
        // This trailing tab is what lets parseLine store the flags column when the line is read
        // back.
        rc.append('\t');
        return rc.toString();
    }

    void refreshState() {
        // Records built from a string have no listener, so for them this does nothing.
        if (listener != null)
            listener.stateTimestamp = Engine.timestamp();
    }
}
