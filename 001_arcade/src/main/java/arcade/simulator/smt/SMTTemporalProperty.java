/*
 * Builds syntax trees of LTL and CTL temporal formulas from immutable nodes. Each operator class
 * stores its operands in final fields, returns them through left() and right(), and prints itself
 * by recursively appending the operands' toString. Because the CTL interface extends the LTL
 * interface, any CTL node can also serve as an LTL operand, while a CTL node's own operands must
 * be CTL.
 */
package arcade.simulator.smt;

import arcade.util.TemporalProperty;

public interface SMTTemporalProperty extends TemporalProperty {
    
    interface LTL extends SMTTemporalProperty, TemporalProperty.LTL {
        
        /**
         * Binary until node; both operands are typed LTL, so a CTL node is accepted here too.
         */
        final class U implements SMTTemporalProperty.LTL, TemporalProperty.LTL.U {
            
            private final SMTTemporalProperty.LTL left;
            
            private final SMTTemporalProperty.LTL right;
            
            /**
             * Package-private, so only code in arcade.simulator.smt can build nodes; operands are
             * stored as given, with no null check.
             */
            U(SMTTemporalProperty.LTL left, SMTTemporalProperty.LTL right) {
                
                this.left = left;
                
                this.right = right;
                
            }
            
            /**
             * Accessors return the stored operands unchanged, so walking a tree visits the very
             * nodes passed to the constructors.
             */
            @Override
            public SMTTemporalProperty.LTL left() {
                
                return left;
                
            }

            @Override
            public SMTTemporalProperty.LTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                // For operands printing p and q this gives "(p U q )", with a space before the
                // closing parenthesis; a null operand prints as null.
                return new StringBuilder("(").append(left).append(" U ").append(right).append(" )").toString();
                
            }
            
        }
        
        /**
         * Unary next node whose single operand is kept in right.
         */
        final class X implements SMTTemporalProperty.LTL, TemporalProperty.LTL.X {
            
            private final SMTTemporalProperty.LTL right;
            
            X(SMTTemporalProperty.LTL right) {
                
                this.right = right;
                
            }

            @Override
            public SMTTemporalProperty.LTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                // An operand printing p yields "X(p)".
                return new StringBuilder("X(").append(right).append(")").toString();
                
            }
            
        }
        
        /**
         * Conjunction of two LTL operands.
         */
        final class And implements SMTTemporalProperty.LTL, TemporalProperty.LTL.And {
            
            private final SMTTemporalProperty.LTL left;
            
            private final SMTTemporalProperty.LTL right;
            
            And(SMTTemporalProperty.LTL left, SMTTemporalProperty.LTL right) {
                
                this.left = left;
                
                this.right = right;
                
            }
            
            @Override
            public SMTTemporalProperty.LTL left() {
                
                return left;
                
            }

            @Override
            public SMTTemporalProperty.LTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                // Operands p and q print as "(p and q )", the same text the CTL conjunction
                // produces, so the string alone cannot tell the two apart.
                return new StringBuilder("(").append(left).append(" and ").append(right).append(" )").toString();
                
            }
            
        }
        
        /**
         * Negation, like X, keeps its only operand in right.
         */
        final class Not implements SMTTemporalProperty.LTL, TemporalProperty.LTL.Not {
            
            private final SMTTemporalProperty.LTL right;
            
            Not(SMTTemporalProperty.LTL right) {
                
                this.right = right;
                
            }
            
            @Override
            public SMTTemporalProperty.LTL right() {
                
                return right;
                
            }

            @Override
            public String toString() {
                
                // An operand p prints as "not (p)".
                return new StringBuilder("not (").append(right).append(")").toString();
                
            }
            
        }
        
    }
    
    /**
     * Through this extension CTL nodes also count as LTL formulas. A tree may therefore mix the
     * two when the outer node is LTL, but not the other way round.
     */
    interface CTL extends SMTTemporalProperty, TemporalProperty.CTL, SMTTemporalProperty.LTL {
        
        /**
         * Existential next over one CTL operand.
         */
        final class EX implements SMTTemporalProperty.CTL, TemporalProperty.CTL.EX {

            private final SMTTemporalProperty.CTL right;
            
            EX(SMTTemporalProperty.CTL right) {
                
                this.right = right;
                
            }
            
            @Override
            public SMTTemporalProperty.CTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                // Operand p prints as "EX(p)".
                return new StringBuilder("EX(").append(right).append(")").toString();
                
            }
            
        }
        
        /**
         * Existential until; both operands must be CTL.
         */
        final class EU implements SMTTemporalProperty.CTL, TemporalProperty.CTL.EU {

            private final SMTTemporalProperty.CTL left;
            
            private final SMTTemporalProperty.CTL right;
            
            EU(SMTTemporalProperty.CTL left, SMTTemporalProperty.CTL right) {
                
                this.left = left;
                
                this.right = right;
                
            }
            
            @Override
            public SMTTemporalProperty.CTL left() {
                
                return left;
                
            }

            @Override
            public SMTTemporalProperty.CTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                // Operands p and q print as "E(p U q )", with the same spacing as the LTL until.
                return new StringBuilder("E(").append(left).append(" U ").append(right).append(" )").toString();
                
            }
            
        }
        
        /**
         * Existential globally over one CTL operand; p prints as "EG(p)".
         */
        final class EG implements SMTTemporalProperty.CTL, TemporalProperty.CTL.EG {

            private final SMTTemporalProperty.CTL right;
            
            EG(SMTTemporalProperty.CTL right) {
                
                this.right = right;
                
            }
            
            @Override
            public SMTTemporalProperty.CTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                return new StringBuilder("EG(").append(right).append(")").toString();
                
            }
            
        }
        
        /**
         * CTL conjunction. It implements TemporalProperty.CTL.And rather than the LTL conjunction
         * interface, though it is still an SMTTemporalProperty.LTL through CTL.
         */
        final class And implements SMTTemporalProperty.CTL, TemporalProperty.CTL.And {
            
            private final SMTTemporalProperty.CTL left;
            
            private final SMTTemporalProperty.CTL right;
            
            /**
             * Also package-private; like every constructor here it keeps the operands without
             * copying or checking them.
             */
            And(SMTTemporalProperty.CTL left, SMTTemporalProperty.CTL right) {
                
                this.left = left;
                
                this.right = right;
                
            }
            
            @Override
            public SMTTemporalProperty.CTL left() {
                
                return left;
                
            }
            
            @Override
            public SMTTemporalProperty.CTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                return new StringBuilder("(").append(left).append(" and ").append(right).append(" )").toString();
                
            }
            
        }
        
        /**
         * CTL negation; p prints as "not (p)", the same text as the LTL negation.
         */
        final class Not implements SMTTemporalProperty.CTL, TemporalProperty.CTL.Not {

            private final SMTTemporalProperty.CTL right;
            
            Not(SMTTemporalProperty.CTL right) {
                
                this.right = right;
                
            }

            @Override
            public SMTTemporalProperty.CTL right() {
                
                return right;
                
            }
            
            @Override
            public String toString() {
                
                return new StringBuilder("not (").append(right).append(")").toString();
                
            }
            
        }
        
    }

}
