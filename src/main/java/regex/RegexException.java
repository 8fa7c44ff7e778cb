/*
 * Checked exception that carries a numeric code and turns it into message text once, at
 * construction. If a process-wide Messages hook is installed, it supplies the text. Otherwise a
 * built-in English table does, and codes outside 1..12 get an empty message.
 */
package regex;

public class RegexException
    extends Exception
{
    /**
     * Static, so one hook serves every thread. Replacing it affects only exceptions built
     * afterwards, because the text is passed to super once.
     */
    static private Messages messages;

    final private int code;

    RegexException(int code) {
        super(messageFor(code));
        this.code = code;
    }

    static private String messageFor(int code) {
        Messages messages = RegexException.messages;
        if (messages != null) {
            // When a hook is installed it answers every code, including ones the table lacks.
            return messages.lookup(code);
        }
        String message;
        switch (code) {
            case 1:
                message = "Empty regular expression";
                break;
            case 2:
                message = "Invalid character set format";
                break;
            case 3:
                message = "Invalid embedded flag";
                break;
            case 4:
                message = "Invalid repeat count";
                break;
            case 5:
                message = "Invalid repeat count format";
                break;
            case 6:
                message = "Out of memory";
                break;
            case 7:
                message = "Regular expression too complex";
                break;
            case 8:
                message = "Repeat count too large";
                break;
            case 9:
                message = "Syntax error";
                break;
            case 10:
                message = "Unbalanced brace";
                break;
            case 11:
                message = "Unbalanced bracket";
                break;
            case 12:
                message = "Unbalanced parenthesis";
                break;
            default:
                message = "";
                break;
        }
        return message;
    }

    static public void setMessages(Messages messages) {
        RegexException.messages = messages;
    }

    public interface Messages {
        String lookup(int code);
    }
}
