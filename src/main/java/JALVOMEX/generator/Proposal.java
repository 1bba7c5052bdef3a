/*
 * Builds the text of a Fortran module named proposal and passes it to a FortranWriter, which
 * writes it to proposal.f90. The variables of the model and of every entity are pooled into one
 * list, which is walked twice. Integer variables become CASE branches of generate_int and the
 * others become branches of generate_real; the generic generate interface reaches both. Data
 * variables with no missing values and functional variables get no branch. Each branch body comes
 * from the variable's proposal, which is given its literal parameters plus the buffer name as the
 * last argument.
 */
package JALVOMEX.generator;

import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.datastructures.Entity;
import JALVOMEX.datastructures.Variable;
import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.InvalidProposalException;
import JALVOMEX.exceptions.MissingFunctionException;
import JALVOMEX.io.FortranWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The Proposal class is resposible for generating a Fortan source file, containing the proposal distributions, 
 * for a specific computational model. 
 *  
 */
public class Proposal {

    /**
     * Generates a fortran file where the generate functions containes the code for generating random numbers from the proposal
     * distributions. 
     * 
     * @param model a computational model
     * 
     * @throws InvalidProposalException See JALVOMEX.exceptions.InvalidProposalException for details.
     * @throws IllegalParametersException See JALVOMEX.exceptions.IllegalParametersException for details.
     * @throws MissingFunctionException See JALVOMEX.exceptions.MissingFunctionException for details.
     * @throws IOException If an IO problem occure while writing.
     */
    public static void generateProposal(ComputationalModel model) throws InvalidProposalException, IllegalParametersException, MissingFunctionException, IOException
    {
        // The constructor does not open the file; it is opened only by the single write at the
        // end, so an exception thrown while building lines leaves no file written.
        FortranWriter writer = new FortranWriter("proposal.f90");
        ArrayList<String> lines = new ArrayList<String>();
        lines.add("MODULE proposal");
        lines.add("USE user_dist");
        lines.add("IMPLICIT NONE");
        lines.add("PRIVATE");
        // The generic interface lets Fortran callers use generate with either an integer or a real
        // buffer, and Fortran picks the specific subroutine from the buffer's type.
        lines.add("INTERFACE generate");
        lines.add("MODULE PROCEDURE generate_int, generate_real");
        lines.add("END INTERFACE");
        lines.add("PUBLIC :: generate ");
        lines.add("CONTAINS");
        lines.add("SUBROUTINE generate_int(name, buffer)");
        lines.add("IMPLICIT NONE");
        lines.add("CHARACTER(LEN=*), INTENT(IN) :: name");
        lines.add("INTEGER, DIMENSION(:), INTENT(INOUT) :: buffer");
        lines.add("");
        lines.add("INTEGER :: k, ifail");
        lines.add("INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)");
        lines.add("REAL(KIND=dp), DIMENSION(:), ALLOCATABLE :: binomial_reference");
        lines.add("REAL(KIND=dp), DIMENSION(:), ALLOCATABLE :: poisson_reference");
        lines.add("");
        // The routines are declared EXTERNAL so that code from the proposals can call them; G05EYF
        // and G05DYF are also typed INTEGER because they return values.
        lines.add("EXTERNAL G05ECF");
        lines.add("INTEGER G05EYF");
        lines.add("EXTERNAL G05EYF");
        lines.add("INTEGER G05DYF");
        lines.add("EXTERNAL G05DYF");
        lines.add("EXTERNAL G05FAF");
        lines.add("EXTERNAL G05EDF");
        lines.add("EXTERNAL G05FEF");
        lines.add("");
        lines.add("SELECT CASE (name)");

        // Model-level variables come first, then each entity's variables in list order, so the
        // CASE branches follow that order.
        LinkedList<Variable> allVariables = new LinkedList<Variable>();
        allVariables.addAll(model.getVariableList());
        for (Entity entity : model.getEntityList()) {
        	allVariables.addAll(entity.getVariableList());
        }

        for (Variable variable : allVariables) {
            // A data variable is sampled only when it has missing values, and functional variables
            // never get a branch. For example, an integer data variable with 3 missing values gets
            // a branch here.
            if ( (variable.isData() && variable.getMissingValueCount() == 0 ) || variable.isFunctional() || !variable.isInteger()) {
                continue;
            }

            lines.add("CASE('" + variable.getName() + "')");

            int numberOfParameters = variable.getProposal().getNumberOfParameters();
            // One slot per proposal parameter plus one for the buffer name: with 2 parameters the
            // array has length 3, and params[2] is "buffer".
            String[] params = new String[numberOfParameters+1];

            for (int i=0; i<numberOfParameters; i++) {
                Object parameter = variable.getProposal().getParameter(i);
                if (parameter instanceof Integer) {
                    params[i] = parameter.toString();
                }
                else if(parameter instanceof Double) {
                    // Doubles get the _dp kind suffix, so 0.5 becomes 0.5_dp and Fortran reads it
                    // at the kind dp declared in each subroutine. Integers are written unchanged.
                    params[i] = parameter.toString() + "_dp";
                }
                else {
                    // Any other parameter type aborts generation with this exception before
                    // anything is written.
                    throw new InvalidProposalException("The proposal distribution of " + variable.getName() + " contains reference parameters.");
                }
            }
            params[numberOfParameters] = "buffer";
            // The proposal returns the Fortran lines that fill the buffer, and they go directly
            // under the CASE line.
            lines.addAll(variable.getProposal().getGenCode(params));
        }
        lines.add("END SELECT");
        lines.add("END SUBROUTINE generate_int");
        lines.add("");
        lines.add("SUBROUTINE generate_real(name, buffer)");
        lines.add("IMPLICIT NONE");
        lines.add("CHARACTER(LEN=*), INTENT(IN) :: name");
        // The kind expression is written out in full here because dp is only declared on the next
        // line.
        lines.add("REAL(KIND=SELECTED_REAL_KIND(8, 0)), DIMENSION(:), INTENT(INOUT) :: buffer");
        lines.add("INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)");
        lines.add("");
        lines.add("INTEGER :: ifail, k");
        lines.add("");
        lines.add("EXTERNAL G05ECF");
        lines.add("INTEGER G05EYF");
        lines.add("EXTERNAL G05EYF");
        lines.add("INTEGER G05DYF");
        lines.add("EXTERNAL G05DYF");
        lines.add("EXTERNAL G05FAF");
        lines.add("EXTERNAL G05EDF");
        lines.add("EXTERNAL G05FEF");
        lines.add("");
        lines.add("SELECT CASE (name)");
        for (Variable variable : allVariables) {
            // This is the integer pass's filter with the type test reversed, so each variable that
            // is not skipped lands in exactly one of the two subroutines.
            if ( (variable.isData() && variable.getMissingValueCount() == 0 ) || variable.isFunctional() || variable.isInteger()) {
                continue;
            }

            lines.add("CASE('" + variable.getName() + "')");

            int numberOfParameters = variable.getProposal().getNumberOfParameters();
            String[] params = new String[numberOfParameters+1];

            for (int i=0; i<numberOfParameters; i++) {
                Object parameter = variable.getProposal().getParameter(i);
                if (parameter instanceof Integer) {
                    params[i] = parameter.toString() ;
                }
                else if(parameter instanceof Double) {
                    params[i] = parameter.toString() + "_dp";
                }
                else {
                    throw new InvalidProposalException("The proposal distribution of " + variable.getName() + " contains reference parameters.");
                }
            }
            params[numberOfParameters] = "buffer";
            lines.addAll(variable.getProposal().getGenCode(params));
        }
        lines.add("END SELECT");
        lines.add("END SUBROUTINE generate_real");
        lines.add("END MODULE proposal");
        // Because this is the writer's first write, the file is overwritten rather than appended
        // to.
        writer.write(lines);
    }

}
