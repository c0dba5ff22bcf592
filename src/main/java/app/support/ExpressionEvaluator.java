/*
 * Parses and evaluates a small expression language in one recursive-descent pass over the text,
 * holding values as Double, String or Boolean. evaluate builds a parser, starts at ternary, and
 * each level calls the next tighter one: ternary, comparison, additive, term, unary, primary.
 * Brackets loop back to ternary. All levels share the cursor pos, which eat and skipSpaces move
 * past whitespace and matched operators. They also share the skipping flag, which ternary sets
 * while it reads the branch it will discard. format turns the final value back into text.
 */
package app.support;

/**
 * Evaluates the text inside a {{...}} of a message after its %TOKEN%s were replaced: numbers and
 * quoted strings, + - * / % and brackets, comparisons (== != < <= > >=) and cond ? a : b.
 * "+" joins when either side is a string. For example "2026 - 1990" gives "36" and
 * "3 == 0 ? 'today' : 3 + ' days'" gives "3 days".
 */
public class ExpressionEvaluator {

    private final String text;
    /**
     * Index of the next unread character; each level leaves it just past what it consumed.
     */
    private int pos;
    /**
     * True while reading a ternary branch whose value will be thrown away; only division and
     * remainder by zero consult it, so other errors in that branch still throw.
     */
    private boolean skipping;

    private ExpressionEvaluator(String text) {
        this.text = text;
    }

    /**
     * Throws IllegalArgumentException when the expression does not parse.
     */
    public static String evaluate(String expression) {
        ExpressionEvaluator evaluator = new ExpressionEvaluator(expression);
        Object value = evaluator.ternary();
        evaluator.skipSpaces();
        // Text left over after a complete expression is an error, so "1 < 2 < 3" fails: comparison
        // takes one operator and "< 3" remains unread.
        if (evaluator.pos < expression.length()) {
            throw new IllegalArgumentException("unexpected '" + expression.substring(evaluator.pos) + "'");
        }
        return format(value);
    }

    private static String format(Object value) {
        if (value instanceof Double) {
            double number = (Double) value;
            // Whole numbers print without a fraction, so 36.0 becomes "36" and 2.5 stays "2.5".
            // Infinities are kept out because the long cast would clamp them, and NaN fails the
            // equality and prints as "NaN". Strings print as they are, and booleans as true or
            // false.
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return String.valueOf((long) number);
            }
        }
        return String.valueOf(value);
    }

    private Object ternary() {
        Object condition = comparison();
        // Without a '?' the comparison alone is the value.
        if (!eat("?")) {
            return condition;
        }
        boolean chosen = isTrue(condition);
        boolean wasSkipping = skipping;
        // Both branches are always parsed so that pos moves past them. The branch not chosen is
        // read with skipping on, so "1 == 1 ? 5 : 1/0" gives "5" instead of a division error.
        // OR-ing with wasSkipping keeps a branch inside an enclosing discarded branch discarded
        // too.
        skipping = wasSkipping || !chosen;
        // Calling ternary for each branch makes nesting group to the right: "a ? b : c ? d : e"
        // reads "c ? d : e" as the false branch.
        Object whenTrue = ternary();
        skipping = wasSkipping;
        if (!eat(":")) {
            throw new IllegalArgumentException("':' expected");
        }
        skipping = wasSkipping || chosen;
        Object whenFalse = ternary();
        skipping = wasSkipping;
        return chosen ? whenTrue : whenFalse;
    }

    /**
     * A value is true when it is the Boolean true, a non-zero number, or any other value with
     * non-empty text, so the string '0' is true while the number 0 is false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Double) {
            return (Double) value != 0;
        }
        return !value.toString().isEmpty();
    }

    private Object comparison() {
        Object left = additive();
        // Two-character operators are tried before "<" and ">" so that "<=" is not read as "<"
        // followed by a stray "=". Only the first match is applied, so comparisons do not chain.
        for (String operator : new String[]{"==", "!=", "<=", ">=", "<", ">"}) {
            if (eat(operator)) {
                Object right = additive();
                // Two numbers compare by value; anything else compares as formatted text, so 9 <
                // '10' is false because "9" sorts after "10".
                int order = (left instanceof Double && right instanceof Double)
                        ? Double.compare((Double) left, (Double) right)
                        : format(left).compareTo(format(right));
                switch (operator) {
                    case "==":
                        return order == 0;
                    case "!=":
                        return order != 0;
                    case "<=":
                        return order <= 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    default:
                        return order > 0;
                }
            }
        }
        return left;
    }

    private Object additive() {
        Object value = term();
        while (true) {
            if (eat("+")) {
                Object right = term();
                // '+' adds only when both sides are numbers; otherwise it joins their formatted
                // text, so 3 + ' days' gives "3 days" and '1' + 2 gives "12".
                value = (value instanceof Double && right instanceof Double)
                        ? (Double) value + (Double) right
                        : format(value) + format(right);
            } else if (eat("-")) {
                // '-' has no string form: both sides go through number, so '5' - 2 gives "3" and
                // 'a' - 2 throws.
                value = number(value) - number(term());
            } else {
                return value;
            }
        }
    }

    private Object term() {
        Object value = unary();
        while (true) {
            if (eat("*")) {
                value = number(value) * number(unary());
            } else if (eat("/")) {
                double divisor = number(unary());
                // Inside a discarded ternary branch the zero check is passed over, and the
                // division yields an infinity or NaN that is never used.
                if (divisor == 0 && !skipping) {
                    throw new ArithmeticException("division by zero");
                }
                value = number(value) / divisor;
            } else if (eat("%")) {
                double divisor = number(unary());
                // Remainder follows the same rule and works on doubles: 7 % 3 gives 1 and 7.5 % 2
                // gives 1.5.
                if (divisor == 0 && !skipping) {
                    throw new ArithmeticException("division by zero");
                }
                value = number(value) % divisor;
            } else {
                return value;
            }
        }
    }

    private Object unary() {
        if (eat("-")) {
            // Minus recurses on itself, so "--3" gives 3, and it binds tighter than * and /: "-2 *
            // 3" is (-2) * 3.
            return -number(unary());
        }
        return primary();
    }

    private Object primary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("value expected");
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            // A bracket restarts at the loosest level, so a full ternary may sit inside it.
            Object value = ternary();
            if (!eat(")")) {
                throw new IllegalArgumentException("')' expected");
            }
            return value;
        }
        if (c == '\'' || c == '"') {
            // A string runs to the next quote of the same kind and has no escapes, so 'say "hi"'
            // works but a single quote cannot appear inside single quotes.
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("unclosed string");
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }
        int start = pos;
        // Digits and dots are collected without checking their order. A run such as "1.2.3" makes
        // parseDouble throw NumberFormatException, which is itself an IllegalArgumentException, so
        // evaluate's stated contract still holds.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("unexpected '" + text.substring(pos) + "'");
        }
        return Double.parseDouble(text.substring(start, pos));
    }

    /**
     * A string is converted by parsing its trimmed text. A Boolean's text never parses as a
     * number, so "(1 < 2) - 1" throws, while "(1 < 2) + 1" joins to "true1".
     */
    private static double number(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + value);
        }
    }

    private boolean eat(String operator) {
        skipSpaces();
        // The operator is matched literally after whitespace and consumed only on success, so
        // callers can probe several operators in turn.
        if (text.startsWith(operator, pos)) {
            pos += operator.length();
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
