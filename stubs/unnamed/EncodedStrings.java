// Stand-in for the app's hidden-string table, which this repository lacks.
// It decodes nothing: each id's text is the id's own decimal digits.
package unnamed;

public final class EncodedStrings {
    public static String get(long id) {
        return Long.toString(id);
    }
}
