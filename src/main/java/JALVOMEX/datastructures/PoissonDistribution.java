/*
 * Supplies Fortran source lines for a one-parameter Poisson distribution with mean mu:
 * declarations of the external routines, a frequency computation and a random-number generator.
 * Each code method checks the argument count and splices the given argument strings directly into
 * the emitted text.
 */
package JALVOMEX.datastructures;

import JALVOMEX.exceptions.IllegalParametersException;

import java.util.ArrayList;

//Poisson(mu)

public class PoissonDistribution extends Distribution{

    public PoissonDistribution() {
        super(1);
        parameterType[0] = 1; //real
    }

    /**
     * G05EYF gets an INTEGER declaration as well as EXTERNAL because the generator code uses it as
     * a function whose result fills the output array.
     */
    public ArrayList<String> getIntroduction(){
        ArrayList<String> list = new ArrayList<String>();
        list.add("EXTERNAL G01BKF");
        list.add("EXTERNAL G05ECF"); //CALL G05ECF(mean, RANDOM, SIZE(random), IFAIL)
        list.add("INTEGER G05EYF"); //FUNCTION G05EYF ( state, length_of_state)
        list.add("EXTERNAL G05EYF");

        return list;
    }

    /**
     * Expects three arguments. param[0] is mu, and param[1] and param[2] go to G01BKF in its
     * second and fifth positions. The emitted lines use ifail and temp_real, which this method
     * does not declare.
     */
    public ArrayList<String> getFreqCode(String[] param)throws IllegalParametersException{
        if(param.length!=3){
            throw new IllegalParametersException("Trying to use poisson distribution with illegal parameters.");
        }

        ArrayList<String> list = new ArrayList<String>();

        list.add("ifail=0");
        // A mu above 1.0D+6 is capped: with mu = 2.5D+6 the call receives 1.0D+6.
        list.add("IF (" + param[0] + " > 1.0D+6) THEN");
        list.add("CALL G01BKF( 1.0D+6, " + param[1] + ", temp_real, temp_real, " + param[2] + ", ifail)");
        list.add("ELSE");
        list.add("CALL G01BKF(" + param[0] + ", " + param[1] + ", temp_real, temp_real, " + param[2] + ", ifail)");
        list.add("END IF");

        list.add("IF (ifail /= 0) THEN");
        list.add("WRITE (*, *) 'Error when trying to calculate frequency of the poisson distribution, parameters: mu = ', " + param[0]);
        list.add("STOP");
        list.add("END IF");

        return list;
    }

    public ArrayList<String> getGenCode(String[] param)throws IllegalParametersException{
        if(param.length!=2){
            throw new IllegalParametersException("Trying to use poisson distribution with illegal parameters.");
        }

        ArrayList<String> list = new ArrayList<String>();

        list.add("ifail = 0");
        // The reference table grows with the square root of mu: for mu = 25 it holds NINT(20 + 20
        // * 5) = 120 elements.
        list.add("ALLOCATE(poisson_reference(1 : NINT(20 + 20 * SQRT(" + param[0] + "))))");
        list.add("CALL G05ECF(" + param[0] + ", poisson_reference, SIZE(poisson_reference), ifail)");
        list.add("IF (ifail /= 0) THEN");
        list.add("WRITE (*, *) 'Error when trying to generate random numbers from poisson distribution, parameters: mu = ', " + param[0]);
        list.add("STOP");
        list.add("END IF");

        // Fills every element of the array named by param[1], with one G05EYF draw per element.
        list.add("DO k=1, SIZE(" + param[1] + ")");
        list.add(param[1] + "(k)=G05EYF(poisson_reference, SIZE(poisson_reference))");
        list.add("END DO");

        return list;
    }
}
