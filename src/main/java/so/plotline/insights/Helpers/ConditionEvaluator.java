/*
 * A recursive-descent parser. evaluate walks the list once with a shared cursor: parseOr calls
 * parseAnd, which calls parseOperand, and parseOperand recurses into parseOr for a bracket. A
 * non-operator entry counts as true only when its value is "true", ignoring case. Structural
 * errors surface as IllegalArgumentException, which evaluate logs and turns into false. A null or
 * empty list is true.
 */
package so.plotline.insights.Helpers;

import java.util.List;
import java.util.Locale;

import so.plotline.insights.Models.EventCondition;

// Evaluates a flat infix list of evaluated conditions and OPERATOR entries ("AND", "OR", "(", ")").
// AND binds tighter than OR, and adjacent operands are joined by AND. A malformed list is false.
public final class ConditionEvaluator {
    private final List<EventCondition> conditions;
    /**
     * Index of the next unconsumed entry. A fresh evaluator is built per call, so the cursor never
     * carries over between lists.
     */
    private int position = 0;

    private ConditionEvaluator(List<EventCondition> conditions) {
        this.conditions = conditions;
    }

    public static boolean evaluate(List<EventCondition> conditions) {
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        try {
            ConditionEvaluator evaluator = new ConditionEvaluator(conditions);
            boolean result = evaluator.parseOr();
            // Leftover entries leave the cursor short of the end, for example a stray ")" after a
            // complete expression.
            if (evaluator.position != conditions.size()) {
                throw new IllegalArgumentException("Unexpected operator at " + evaluator.position);
            }
            return result;
        } catch (IllegalArgumentException e) {
            DebugHelper.log("Malformed conditions " + conditions + ": " + e.getMessage());
            return false;
        }
    }

    private String operatorAt(int index) {
        EventCondition condition = conditions.get(index);
        // Null marks an operand, so an OPERATOR entry with a null operator is treated as an
        // operand too.
        if ("OPERATOR".equals(condition.type) && condition.operator != null) {
            return condition.operator.trim().toUpperCase(Locale.ROOT);
        }
        return null;
    }

    private boolean parseOr() {
        boolean result = parseAnd();
        while (position < conditions.size() && "OR".equals(operatorAt(position))) {
            position++;
            // The non-short-circuit | runs parseAnd even when result is already true, so the
            // cursor still moves past the right-hand side.
            result = parseAnd() | result;
        }
        return result;
    }

    private boolean parseAnd() {
        boolean result = parseOperand();
        while (position < conditions.size()) {
            String operator = operatorAt(position);
            if ("AND".equals(operator)) {
                position++;
            } else if (operator != null && !"(".equals(operator)) {
                break;
            }
            // The non-short-circuit & always consumes the right operand, for the same cursor
            // reason as in parseOr.
            result = parseOperand() & result;
        }
        return result;
    }

    private boolean parseOperand() {
        if (position >= conditions.size()) {
            throw new IllegalArgumentException("Missing operand at the end");
        }
        String operator = operatorAt(position);
        EventCondition condition = conditions.get(position);
        position++;
        if (operator == null) {
            return "true".equalsIgnoreCase(condition.value);
        }
        if ("(".equals(operator)) {
            boolean result = parseOr();
            // For example, ["(", A] ends inside the bracket and throws here.
            if (position >= conditions.size() || !")".equals(operatorAt(position))) {
                throw new IllegalArgumentException("Unclosed bracket");
            }
            position++;
            return result;
        }
        // Reached for an operator in operand position, as in [AND, A] or [A, OR, OR, B].
        throw new IllegalArgumentException("Operator " + operator + " where an operand was expected");
    }
}
