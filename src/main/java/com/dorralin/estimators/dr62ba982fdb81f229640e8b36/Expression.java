package com.dorralin.estimators.dr62ba982fdb81f229640e8b36;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.io.IOException;
import java.io.Serializable;

/**
 * A node of an equation over the row's numeric part. The stream holds the nodes in prefix order:
 * an int kind, then for a constant (0) its double value, for a variable (1) its int column
 * index, and for add (2), subtract (3), multiply (4), divide (5) and logistic (6) their operand
 * nodes.
 */
public class Expression implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int CONSTANT = 0;
    private static final int VARIABLE = 1;
    private static final int ADD = 2;
    private static final int SUBTRACT = 3;
    private static final int MULTIPLY = 4;
    private static final int DIVIDE = 5;
    private static final int LOGISTIC = 6;

    private final int kind;
    private double constant;
    private int column;
    private Expression[] operands;

    private Expression(int kind) {
        this.kind = kind;
    }

    /** Reads one node and, recursively, its operands. */
    public static Expression factory(DRDataInputStream dis) throws IOException {
        Expression node = new Expression(dis.readInt());
        switch (node.kind) {
            case CONSTANT:
                node.constant = dis.readDouble();
                break;
            case VARIABLE:
                node.column = dis.readInt();
                break;
            case ADD:
            case SUBTRACT:
            case MULTIPLY:
            case DIVIDE:
                node.operands = new Expression[] {factory(dis), factory(dis)};
                break;
            case LOGISTIC:
                node.operands = new Expression[] {factory(dis)};
                break;
            default:
                throw new IOException("Unknown expression node " + node.kind);
        }
        return node;
    }

    public double evaluate(BaseDataStructure in) {
        switch (kind) {
            case CONSTANT: return constant;
            case VARIABLE: return in.d.get(column);
            case ADD: return operands[0].evaluate(in) + operands[1].evaluate(in);
            case SUBTRACT: return operands[0].evaluate(in) - operands[1].evaluate(in);
            case MULTIPLY: return operands[0].evaluate(in) * operands[1].evaluate(in);
            case DIVIDE: return operands[0].evaluate(in) / operands[1].evaluate(in);
            default: return VertexHelper.logistic(operands[0].evaluate(in));
        }
    }
}
