/*
 * Adapts a DistributionSkeleton to the Distribution code-generation interface. Instead of inline
 * code, it emits a single CALL statement to a routine named after the distribution with a _gen or
 * _freq suffix. Argument counts are checked against the skeleton before any text is built.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.MissingFunctionException;

import java.util.ArrayList;

public class UserDefinedDistribution extends Distribution{

    private DistributionSkeleton skeleton;

    /**
     * Converts the skeleton's boolean flags into the inherited parameterType codes. The copy from
     * getTypeOfParameters has numberOfParameters entries, matching the loop bound.
     */
    public UserDefinedDistribution(DistributionSkeleton distribution){
        super(distribution.getNumberOfParameters());
        skeleton = distribution;

        boolean[] parameterTypes = skeleton.getTypeOfParameters();

        for(int i=0; i < numberOfParameters; i++){
            if(parameterTypes[i]){
                parameterType[i] = 0; //integer
            }else{
                parameterType[i] = 1; //real
            }
        }
    }

    /**
     * Always returns an empty list: no declarations are emitted for user routines.
     */
    public ArrayList<String> getIntroduction()throws IllegalParametersException{
        return new ArrayList<String>();
    }

    public ArrayList<String> getGenCode(String[] param)throws IllegalParametersException, MissingFunctionException{

        if(!skeleton.hasGenFunction()){
            throw new MissingFunctionException("User defined distribution " + skeleton.getName() + " does not have generator function.");
        }

        // The generator takes one argument beyond the distribution's own. With 2 parameters, the
        // strings a, b and c produce "CALL user_foo_gen(a, b, c)".
        if(param.length != numberOfParameters + 1){
            throw new IllegalParametersException("User defined distribution " + skeleton.getName() + " has wrong number of parameters in the proposal distribution file.");
        }

        String argumentList = param[0];
        for(int i=1; i<numberOfParameters+1; i++){
            argumentList += ", " + param[i];
        }

        ArrayList<String> list = new ArrayList<String>();

        list.add("CALL " + skeleton.getName() + "_gen(" + argumentList + ")");
        
        return list;
    }

    public ArrayList<String> getFreqCode(String[] param)throws IllegalParametersException, MissingFunctionException{

        // DistributionFactory always sets this flag to true when it builds a skeleton.
        if(!skeleton.hasFreqFunction()){
            throw new MissingFunctionException("User defined distribution " + skeleton.getName() + " does not have frequency function.");
        }

        // The frequency call takes two extra arguments. With 2 parameters it needs 4 strings,
        // giving "CALL user_foo_freq(a, b, c, d)".
        if(param.length != numberOfParameters + 2){
            throw new IllegalParametersException("User defined distribution " + skeleton.getName() + " has wrong number of parameters in the model file");
        }

        String argumentList = param[0];
        for(int i=1; i<numberOfParameters+2; i++){
            argumentList += ", " + param[i];
        }

        ArrayList<String> list = new ArrayList<String>();

        list.add("CALL " + skeleton.getName() + "_freq(" + argumentList + ")");
        
        return list;
    }


    public String toString(){
        String temp = skeleton.getName() + "(";

        // Lists the inherited parameterString entries, separated by commas, for example
        // "user_foo(x, y)".
        for(int i=0; i < numberOfParameters; i++){
            temp+=parameterString[i];
            if(i+1!= numberOfParameters){
                temp+=", ";
            }
        }

        return temp + ")";
    }
}
