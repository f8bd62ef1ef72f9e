/*
 * Holds a start and end letter set at construction. There are no setters, so a range never
 * changes.
 */
package mobi.rennovik.launcher2;

public class LetterRange {
    private Character mStartLetter;
    private Character mEndLetter;

    public LetterRange(char startLetter, char endLetter) {
        mStartLetter = startLetter;
        mEndLetter = endLetter;
    }

    public Character getStartLetter() {
        return mStartLetter;
    }

    public Character getEndLetter() {
        return mEndLetter;
    }
}
