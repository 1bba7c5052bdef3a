/*
 * Reads the leading block of '!'-prefixed definition lines from a text file into a map of
 * DistributionSkeleton objects keyed by lowercase name, then hands out Distribution instances by
 * name. The constructor does all the parsing and throws SyntaxException on the first malformed
 * line, so a factory that was built holds only definitions that passed every check.
 * getDistribution tries the five built-in names first and otherwise wraps the stored skeleton in a
 * new UserDefinedDistribution.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.MissingDistributionException;
import JALVOMEX.exceptions.MissingFunctionException;
import JALVOMEX.exceptions.SyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;
import java.util.StringTokenizer;

public class DistributionFactory{

  /**
   * Keys are lowercased and always start with "user_", so none can equal a built-in name matched
   * in getDistribution.
   */
  private HashMap<String,DistributionSkeleton> userDistributions = new HashMap<String,DistributionSkeleton>();

    /**
     * Each definition line has the form "!user_name N type1 ... typeN flag". For example,
     * "!user_foo 2 integer real .true." yields five tokens, giving 5 - 3 = 2 parameters, which
     * must match the declared 2.
     */
    public DistributionFactory(String distributionFileName)throws MissingFunctionException, SyntaxException{
        Scanner scanner;

        try{
            scanner = new Scanner(new File(distributionFileName));
        }catch(FileNotFoundException e){
            // A missing file is reported as MissingFunctionException; the FileNotFoundException
            // itself is not propagated.
            throw new MissingFunctionException("The user defined function file could not be found!");
        }


        // Counts every line read before the block ends, blank ones included, so after the
        // increment it equals the 1-based file line number quoted in error messages.
        int lineCount = 0;

        String thisLine;
        StringTokenizer lineTok;

        // The scanner is closed whether the definitions parse or a syntax error is thrown.
        try{
            //definitions are read from the leading lines that start with '!', blank lines are skipped
            while(scanner.hasNextLine()){
                thisLine = scanner.nextLine();

                //stop at the first non-empty line that does not start with '!'
                if(thisLine.length() > 0 && (thisLine.charAt(0) != '!'))
                    break;

                lineCount++;

                if(thisLine.length()==0){
                    continue;
                }
                // Only spaces and '!' separate fields, so the leading '!' vanishes and tabs do not
                // split tokens.
                lineTok = new StringTokenizer(thisLine, " !");
                // Three tokens are fixed: name, count and generator flag. A bare "!" line gives 0
                // - 3 = -3 and is rejected below.
                int numberOfParameters = lineTok.countTokens()-3;

                if(numberOfParameters < 0){
                    throw new SyntaxException("Syntax error has been detected in user defined function file \"" + distributionFileName + "\"\n" +
                                              "Line " + lineCount + " does not have enough arguments.");
                }

                // Names are lowercased on parse, and getDistribution lowercases its argument to
                // match.
                String name = lineTok.nextToken().toLowerCase();

                if(!name.startsWith("user_")){
                    throw new SyntaxException("Syntax error has been detected in user defined function file \"" + distributionFileName + "\"" +
                                              "\n Line " + lineCount + " has an incorrect function name. The function name needs to start with \"user_\"");
                }

                int numberOfParametersExtracted;
                try{
                    numberOfParametersExtracted = Integer.parseInt(lineTok.nextToken());
                }catch(NumberFormatException e){
                    throw new SyntaxException("Syntax error has been detected in user defined function file \"" + distributionFileName + "\", line " +
                                              lineCount + "\nNumber of parameters field is not an integer.");  
                }

                // The declared count is cross-checked against the tokens actually present, so a
                // type list that is too short or too long fails here instead of reading past the
                // end of the tokenizer.
                if(numberOfParameters != numberOfParametersExtracted){
                    throw new SyntaxException("Syntax error has been detected in user defined function file \"" + distributionFileName + "\"" +
                                              "\nNumber of arguments does not corespond to number of parameters in line" + lineCount);
                }


                // true marks an integer parameter and false a real one; type names match in any
                // letter case.
                boolean[] typeOfParameters = new boolean[numberOfParameters];
                for(int i=0; i <numberOfParameters; i++){
                    String typeName = lineTok.nextToken().toLowerCase();

                    if(typeName.equals("integer")){
                        typeOfParameters[i]=true;
                    }else if(typeName.equals("real")){
                        typeOfParameters[i]=false;
                    }else{
                        throw new SyntaxException("Syntax error has been detected in user defined function file \"" + distributionFileName + "\"\n" +
                                                  "Line " + lineCount + " has an invalid parameter type.");
                    }
                }

                boolean hasGenFunction;
                //a frequency function is always assumed to exist
                boolean hasFreqFunction = true;
            
                String generatorFlag = lineTok.nextToken().toLowerCase();

                if(generatorFlag.equals(".true.")){
                    hasGenFunction=true;
                }else if(generatorFlag.equals(".false.")){
                    hasGenFunction=false;
                }else{
                    throw new SyntaxException("Syntax error has been detected in user defined function file \"" + distributionFileName + "\"\n" +
                                              "Line " + lineCount + " has an invalid boolean value.");
                }

                DistributionSkeleton newSkeleton = new DistributionSkeleton(name, numberOfParameters, typeOfParameters, hasFreqFunction, hasGenFunction);

                // Duplicates are found after lowercasing, so "USER_A" and "user_a" count as the
                // same definition, and the second one aborts parsing.
                if(userDistributions.get(name)!=null){
                    throw new SyntaxException("User defined distribution '" + name + "' has been defined twice in the user defined distribution file!" +
                                              "\nPlease remove the second definition.");
                }
            
                userDistributions.put(name, newSkeleton);
            }
        }finally{
            scanner.close();
        }
    }

    /**
     * Matches in any letter case; a null name throws NullPointerException at toLowerCase. Built-in
     * names get a fresh built-in instance, and an unknown user name raises
     * MissingDistributionException.
     */
    public Distribution getDistribution(String name) throws MissingDistributionException{
        name = name.toLowerCase();
        
        if(name.equals("discrete_uniform")){
            return new DiscreteUniformDistribution();
        }else if(name.equals("binomial")){
            return new BinomialDistribution();
        }else if(name.equals("poisson")){
            return new PoissonDistribution();
        }else if(name.equals("continuous_uniform")){
            return new ContinuousUniformDistribution();
        }else if(name.equals("beta")){
            return new BetaDistribution();
        }
        
        
        DistributionSkeleton skeleton = userDistributions.get(name);
        if(skeleton==null){
            throw new MissingDistributionException("Could not find user-defined distribution called \"" + name + "\".");
        }else{
            // Each call yields a new wrapper, while all wrappers for one name share the same
            // skeleton object.
            return new UserDefinedDistribution(skeleton);
        }
    }
}
