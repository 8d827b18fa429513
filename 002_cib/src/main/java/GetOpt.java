/**
 * Parses the options of a tool's command line. getopt() returns each option letter in turn;
 * a letter followed by ':' in the option string takes an argument, either the rest of the same
 * word ("-ffile") or the next word ("-f file"), which optArgGet() returns.
 */
public class GetOpt {

    private String[] args;
    private String optString;
    private int index = 0;      // the word being read
    private int position = 0;   // the letter within it; 0 before a word is started
    private String optArg = null;

    public GetOpt(String[] args, String optString) {
        this.args = args;
        this.optString = optString;
    }

    /**
     * Returns the next option letter; -1 at the end, at the first word that is no option, or
     * after "--"; '?' for an unknown option or a missing argument.
     */
    public int getopt() {
        optArg = null;
        if (position == 0) {
            if (index >= args.length || args[index].length() < 2 || args[index].charAt(0) != '-')
                return -1;
            if (args[index].equals("--")) {
                index++;
                return -1;
            }
            position = 1;
        }
        String word = args[index];
        char letter = word.charAt(position++);
        int i = optString.indexOf(letter);
        boolean wordEnds = position >= word.length();
        if (letter == ':' || i < 0) {
            nextWord(wordEnds);
            return '?';
        }
        if (i + 1 < optString.length() && optString.charAt(i + 1) == ':') {
            if (!wordEnds)
                optArg = word.substring(position);
            else if (index + 1 < args.length)
                optArg = args[++index];
            else
                letter = '?';
            nextWord(true);
        } else {
            nextWord(wordEnds);
        }
        return letter;
    }

    /**
     * The argument of the option getopt() returned last, or null.
     */
    public String optArgGet() {
        return optArg;
    }

    private void nextWord(boolean wordEnds) {
        if (wordEnds) {
            index++;
            position = 0;
        }
    }
}
