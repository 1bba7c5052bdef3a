/*
 * Pairs an equation, held as an array of string tokens, with the Variables it uses as parameters.
 */
package JALVOMEX.datastructures;

public class Equation{
    
    private Variable[] parameters;
    private String[] equation;

    public Equation(String[] eq, Variable[] param){
        equation = eq;
        parameters = param;
    }

    /**
     * Returns a new array of new strings, so callers cannot alter the stored tokens through it.
     */
    public String[] getEquation(){
        String[] temp = new String[equation.length];
        for(int i = 0; i < temp.length; i++){
            temp[i] = new String(equation[i]);
        }
        return temp;
    }


    public Variable[] getParameters(){
        return parameters;
    }

    public void setParameters(Variable[] var){
        parameters = var;
    }

    /**
     * Wraps a single variable in a one-element array and replaces any earlier parameters.
     */
    public void setParameters(Variable var){
        Variable[] temp = new Variable[1];
        temp[0] = var;

        setParameters(temp);
    }

    public String toString(){
        String out = "";

        // Tokens are joined with no separator; parameters must be non-null by this point.
        for(int i=0; i<equation.length; i++){
            out+=equation[i];
        }

        out +=" parameters: ";
        for(int i=0; i<parameters.length; i++){
            out+=parameters[i].getName();

            if(i!=parameters.length-1){
                out += ", ";
            }
        }

        return out;
    }
}
