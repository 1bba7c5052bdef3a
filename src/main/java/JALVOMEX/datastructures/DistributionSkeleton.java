/*
 * Holds one user-defined distribution as parsed by DistributionFactory: its name, parameter count,
 * per-parameter flags (true for integer, false for real) and whether frequency and generator
 * functions exist. UserDefinedDistribution reads it to build code.
 */
package JALVOMEX.datastructures;

class DistributionSkeleton{

    private int numberOfParameters;
    private boolean[] typeOfParameters;

    private boolean hasFreqFunction;
    private boolean hasGenFunction;

    private String name;
    
    public DistributionSkeleton(String name, 
                                int numberOfParameters, 
                                boolean[] typeOfParameters,
                                boolean hasFreqFunction, 
                                boolean hasGenFunction){
        this.name = name;
        this.numberOfParameters = numberOfParameters;
        this.typeOfParameters = typeOfParameters;
        this.hasFreqFunction = hasFreqFunction;
        this.hasGenFunction = hasGenFunction;
    }


    public String getName(){
        return name;
    }

    public int getNumberOfParameters(){
        return numberOfParameters;
    }

    /**
     * Returns a fresh copy on each call, so a caller that edits the result leaves the stored flags
     * unchanged.
     */
    public boolean[] getTypeOfParameters(){
        boolean[] temp = new boolean[typeOfParameters.length];

        for(int i=0; i< typeOfParameters.length; i++){
            temp[i]=typeOfParameters[i];
        }

        return temp;
    }

    public boolean hasGenFunction(){
        return hasGenFunction;
    }

    public boolean hasFreqFunction(){
        return hasFreqFunction;
    }
}
