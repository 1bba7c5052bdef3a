/*
 * Builds the Fortran main program as a list of source lines and writes them to main.f90. The
 * program it emits declares every global and entity variable, allocates their storage, reads the
 * data, sets initial and functional values, runs the sampling loop and writes output. generateMain
 * assembles the program body, then appends the CONTAINS subroutines produced by
 * generateSetFunctional and generateUpdateAll. Acceptation is handed the combined variable list
 * before any of its code generators run, and it is shared static state between the two steps.
 * Every variable list is walked as globals first, then each entity's variables, so declarations
 * and updates follow the same order.
 */
package JALVOMEX.generator;

import JALVOMEX.Generator;
import JALVOMEX.datastructures.ComputationalModel;
import JALVOMEX.datastructures.Entity;
import JALVOMEX.datastructures.Variable;
import JALVOMEX.exceptions.IllegalParametersException;
import JALVOMEX.exceptions.InvalidModelException;
import JALVOMEX.exceptions.MissingFunctionException;
import JALVOMEX.io.FortranWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Has only static generators: generateMain is the one public entry point, and the private methods
 * return line lists that it splices into its output.
 */
public class FortranMain {
    
/**
 * This method creates code for the main program, the random
 * number generator initialisation, the correct computation
 * of functional variables and spatial effects as well as
 * the correct output generation. It also contains the method
 * that recompute the target distribution function after a
 * value is updated and a formula that describes the logical 
 * acceptation of a new value.
 * @param callParameters The argument list passed to the generated subroutines.
 * @param model The runtime representation of the model to be generated.
 * @throws IOException
 * @throws InvalidModelException
 * @throws IllegalParametersException
 * @throws MissingFunctionException 
 */
    public static void generateMain(String callParameters, ComputationalModel model) throws IOException,
            InvalidModelException, IllegalParametersException, MissingFunctionException 
    {
      // Collects every emitted Fortran line in order; nothing is written to disk until the whole
      // program has been built, so a thrown exception leaves no file.
      ArrayList<String> out=new ArrayList<String>();
      //input plus output variables
      LinkedList<Variable> variables = model.getVariableList();
      LinkedList<Entity> entities = model.getEntityList();

      //Acceptation uses topologicalList
      ArrayList<Variable> all = new ArrayList<Variable>(variables);
        // The list is globals followed by each entity's variables in entity order, the same order
        // used for the declarations below.
        for(Entity current: entities){
          all.addAll(current.getVariableList());
      }
      // Must run before generateUpdateAll, because the Acceptation generators it calls read this
      // list.
      Acceptation.setTopologicalList(all);

      //Main code:
        out.add("PROGRAM main");
        out.add("USE definitions");
        out.add("USE input");
        out.add("USE output");
        out.add("USE proposal");
        out.add("USE user_dist");
        out.add("IMPLICIT NONE ");
        out.add("");
        //Variables definitions
        for(Variable current: variables){
            // Integer variables get the variables_int type and all others get variables_real, the
            // same choice made again in set_functional.
            if(current.isInteger()) out.add("TYPE(variables_int) :: "+current.getName());
            else out.add("TYPE(variables_real) :: "+current.getName());
        }
        for(Entity current: entities){
            for(Variable variable: current.getVariableList()){
                if(variable.isInteger()) out.add("TYPE(variables_int) :: "+variable.getName());
                else out.add("TYPE(variables_real) :: "+variable.getName());
            }
        }
        out.add("");
        // Both file names are placed verbatim inside single-quoted Fortran character constants.
        out.add("CHARACTER(LEN=*), PARAMETER :: output_filename='"+model.getOutputFile()+"', summary_filename='"+model.getSummaryFile()+"'");
        out.add("INTEGER :: i");
        // multiplier sets the buffer length per element for non-matrix variables: 100 for a
        // global, or 100 times the entity size for a list entity.
        out.add("INTEGER, PARAMETER :: multiplier=100");
        // With burn_in 1000 and thinning 10, output is written at i = 1010, 1020 and so on; i =
        // 1000 is skipped because the test is strictly greater than burn_in.
        out.add("INTEGER, PARAMETER :: thinning="+model.getThinning()+", burn_in="+model.getBurnIn());
        out.add("INTEGER :: status, progress");

        //Find entity to put neighbours
        Entity entity=null;
            // Only the first spatial entity is used, and it alone decides the shape of the spatial
            // neighbour table.
            for(int c=0;c<entities.size();c++){
                if(entities.get(c).isSpatial()) {
                    entity=entities.get(c);
                    break;
                }
            }
            int size;
            if(entity!=null) {
                size = entity.getSize();
                // Column 1 of each row holds that element's neighbour count and the following
                // columns hold neighbour indices, as read in setSpatialStartValue. With 50
                // elements and a neighbour count of 4 this declares DIMENSION(50, 5).
                out.add("INTEGER, DIMENSION(" + size + ", " + (model.getNeighbourCount() + 1) + ") :: spatial");
            }

            //Initialise Random number
            out.add("CALL random_init()");
            //Allocate memory
            for(Variable variable: model.getVariableList()){
                // Globals are stored as a one-element one_dim array, so they are read elsewhere as
                // one_dim(1).
                out.add("ALLOCATE("+variable.getName()+" % one_dim(1:1))");//at least... used for functional variables

                // Functional globals get no buffer and no buffer_index, since update_all skips
                // them.
                if(!variable.isFunctional()){
                    out.add("ALLOCATE("+variable.getName()+" % buffer(multiplier))");
                    out.add(variable.getName()+" % one_dim  % successful_changes = 0");
                    out.add(variable.getName()+" % buffer_index = -1");
                }
            }
            for(Entity current: entities){
                LinkedList<Variable> entityVariables = current.getVariableList();
                // List entities store values in one_dim, while matrix entities store them in
                // two_dim as rows along the Y coordinate and columns along the X coordinate.
                if(!current.isMatrix()){
                    for(Variable variable: entityVariables){
                        out.add("ALLOCATE("+variable.getName()+" % one_dim(1:"+current.getSize()+"))");
                        // Functional variables and data variables with no missing values only
                        // receive value storage, because update_all never updates them.
                        if(variable.isFunctional() || (variable.isData() && variable.getMissingValueCount() == 0)) continue;
                        // one_dim_missing holds one index per missing value, and update_all loops
                        // over it to set i.
                        if(variable.isData() && variable.getMissingValueCount() > 0) out.add("ALLOCATE("+variable.getName()+" % one_dim_missing("+variable.getMissingValueCount()+"))");
                        // With an entity of size 20 this buffer has 100 * 20 = 2000 entries.
                        out.add("ALLOCATE("+variable.getName()+"% buffer(multiplier * "+ current.getSize()+ "))");
                        out.add(variable.getName()+" % one_dim  % successful_changes = 0");
                        out.add(variable.getName()+" % buffer_index = -1");
                    }
                }else{
                    for(Variable variable: entityVariables){
                        // The first extent is the Y coordinate size and the second the X
                        // coordinate size, matching the i and j loops in update_all.
                        out.add("ALLOCATE("+variable.getName()+" % two_dim(1:"+current.getYCoordinate().getSize()+", 1:"+current.getXCoordinate().getSize()+"))");
                        if(variable.isFunctional() || (variable.isData() && variable.getMissingValueCount() == 0)) continue;
                        // Each row of two_dim_missing is one missing cell, with column 1 giving
                        // the row index i and column 2 the column index j.
                        if(variable.isData() && variable.getMissingValueCount() > 0) out.add("ALLOCATE("+variable.getName()+" % two_dim_missing("+variable.getMissingValueCount()+", 1:2))");
                        // For a 10 by 8 matrix this buffer has 80 entries; no multiplier is
                        // applied here.
                        out.add("ALLOCATE("+variable.getName()+" % buffer("+ current.getXCoordinate().getSize() + " * " + current.getYCoordinate().getSize() + "))");
                        out.add(variable.getName()+" % two_dim  % successful_changes = 0");
                        out.add(variable.getName()+" % buffer_index = -1");
                    }
                }
            }
            out.add("");
            //Set values
            out.add("CALL read_data("+callParameters+")");
            // The neighbour table is filled only when a spatial entity exists, and it is filled
            // before set_functional, whose spatial sums read it.
            if(entity!=null) out.add("CALL set_spatial(spatial)");
            out.add("CALL set_initial_values("+callParameters+")");
            // Runs after set_initial_values, since functional values are computed from the current
            // values of other variables.
            out.add("CALL set_functional("+callParameters+")");
            
            //Set output
            out.add("");
            // Unit 15 takes the sampled values and unit 14 the summary; if either open fails the
            // generated program stops before sampling.
            out.add("OPEN(UNIT=15, FILE=output_filename, STATUS='REPLACE', IOSTAT=status)");
            out.add("IF (status /= 0) THEN");
            out.add("WRITE (*, *) 'Could not open ', output_filename, ' for writing. Exiting.'");
            out.add("STOP");
            out.add("END IF");
            out.add("");
            out.add("OPEN(UNIT=14, FILE=summary_filename, STATUS='REPLACE', IOSTAT=status)");
            out.add("IF (status /= 0) THEN");
            out.add("WRITE (*, *) 'Could not open ', summary_filename, ' for writing. Exiting.'");
            out.add("STOP");
            out.add("END IF");

            //Loop
            out.add("");
            out.add("progress = 0");
            // Choosing "random" aborts generation with an exception, so no file is written. Any
            // strategy other than "random" or "sequential" adds no loop.
            if(model.getUpdateStrategy().equals("random")){
                System.out.println("The random update strategy is not implemented.");
                throw new InvalidModelException("The random update strategy is not implemented.");
            }
            else if(model.getUpdateStrategy().equals("sequential")) {
                // Each iteration updates every non-fixed variable once, in the order set out in
                // update_all.
                out.add("DO i=1, "+model.getIterations());
                out.add("CALL update_all("+callParameters+")");
                out.add("IF (i > burn_in .AND. MOD(i, thinning) == 0) THEN");
                out.add("CALL write_output("+callParameters+")");
                out.add("END IF");
                out.add("");
                // Integer division gives whole percentages. With 5000 iterations, i=150 reports
                // 150*100/5000 = 3. The product is an 8-byte integer so that it cannot overflow.
                out.add("IF(INT(i, 8)*100/"+model.getIterations()+" > progress) THEN");
                out.add("progress = INT(i, 8)*100/"+model.getIterations());
                out.add("WRITE(*, *) progress, '% of simulation complete'");
                out.add("END IF");
                out.add("END DO");
            }
            out.add("");

            //Write output
            out.add("CALL write_summary("+callParameters+")");
            out.add("CALL write_last_values("+callParameters+")");
            out.add("CLOSE(15)");
            out.add("WRITE (*, *) 'Simulation completed successfully.'");

            //Subroutines
            out.add("");
            out.add("");
            // Everything after CONTAINS is internal to the main program, so these subroutines
            // reach main's variables, such as spatial and multiplier, by host association.
            out.add("CONTAINS");
            //Random number
            // This subroutine initializes the default random number sequence.
            out.add("SUBROUTINE random_init()");
            out.add("! This subroutine initializes the default random number generator.");
            out.add("IMPLICIT NONE");
            out.add("EXTERNAL G05CBF, G05ZAF");
            out.add("INTEGER :: size, status");
            out.add("INTEGER, DIMENSION(8) :: time");
            out.add("INTEGER, DIMENSION(:), ALLOCATABLE :: seed");
            out.add("");
            // RANDOM_SEED reports how many integers the seed needs, and the array is sized to fit.
            out.add("CALL RANDOM_SEED(size=size)");
            out.add("ALLOCATE(seed(size), stat=status)");
            out.add("IF (status > 0) STOP 'Failed to allocate!'");
            out.add("CALL DATE_AND_TIME(values = time)");
            // Every seed element gets the same value, built from the second and millisecond fields
            // of DATE_AND_TIME. At 42 s and 567 ms the seed is 100*42 + 567/10 = 4256.
            out.add("seed = 100*time(7) + time(8)/10");
            out.add("CALL G05ZAF('O')");
            out.add("CALL G05CBF(seed)");
            out.add("END SUBROUTINE random_init");
            out.add("");
            // set_functional comes first and then the update subroutine chosen by the same
            // strategy test used above.
            out.addAll(generateSetFunctional(callParameters, model));
            if(model.getUpdateStrategy().equals("random")) out.addAll(generateUpdateOne(callParameters, model));
            else if(model.getUpdateStrategy().equals("sequential")) out.addAll(generateUpdateAll(callParameters, model));
            out.add("END PROGRAM main");
            
      // The generated source is always written to main.f90.
      FortranWriter writer=new FortranWriter("main.f90");
      writer.write(out);
    }
    
    private static ArrayList<String> generateUpdateOne(String callParameters, ComputationalModel model) {
      ArrayList<String> out = new ArrayList<String>();
      return out;
    }
    
    /**
     * Emits update_all, which proposes and accepts a new value for every non-functional variable.
     * The four Acceptation generators are always called in the same order: new value, dependent
     * functional values, acceptance formula, then acceptance code.
     */
    private static ArrayList<String> generateUpdateAll(String callParameters, ComputationalModel model) 
            throws InvalidModelException, IllegalParametersException, MissingFunctionException {
      ArrayList<String> out = new ArrayList<String>();
        LinkedList<Variable> variables=model.getVariableList();
        LinkedList<Entity> entities=model.getEntityList();
        out.add("SUBROUTINE update_all("+callParameters+")");
        out.add("IMPLICIT NONE");
        out.addAll(Generator.generateIntroduction());
        out.add("INTEGER, PARAMETER :: dp = SELECTED_REAL_KIND(8, 0)");
        out.add("INTEGER :: i, j, k, missing_index, prob_loop, ifail");
        out.add("INTEGER :: i2, j2, sum_int, neighbour, h");
        out.add("REAL (KIND=dp) :: p_acc, new_frequency, frequency");
        out.add("INTEGER :: transition_int");
        out.add("REAL (KIND=dp) :: transition_real, temp_real, sum_real");
        // prob and prob_index carry SAVE, so the block of 1000 precomputed numbers and the
        // position in it persist between calls to update_all.
        out.add("REAL (KIND=dp), SAVE, DIMENSION(1000) :: prob");
        out.add("INTEGER, SAVE :: prob_index = -1");
        out.add("EXTERNAL G01BKF");
        out.add("EXTERNAL G01BJF");
        out.add("EXTERNAL G01EEF");
        out.add("EXTERNAL G05FAF");

        // prob_index starts at -1, so the first call always refills prob; any later call where the
        // index is past SIZE(prob) refills it and resets the index to 1.
        out.add("IF (prob_index > SIZE(prob) .OR. prob_index < 1) THEN");
        out.add("CALL G05FAF(0.0_dp, 1.0_dp, SIZE(prob), prob)");
        out.add("prob_index = 1");
        out.add("END IF");
        String updateStrategy=model.getUpdateStrategy();
        //Global variables
        for(Variable variable: variables){
            // Functional globals are never proposed directly; they are recomputed from the values
            // they depend on.
            if(variable.isFunctional())continue;
            out.add("! Updating "+variable.getName());
            // Globals are emitted without a loop, so the snippets run once per call.
            out.addAll(Acceptation.generateNewValueCode(variable));
            out.addAll(Acceptation.generateNewValuesFunctionalCode(variable));
            out.addAll(Acceptation.generateAcceptationFormula(variable));
            out.addAll(Acceptation.generateAcceptationCode(variable, updateStrategy));
        }
        //local variables
        for(Entity current: entities){
            for(Variable variable: current.getVariableList()){
                // The same skip rule as in allocation: no buffer was allocated for these
                // variables, so they must not be updated.
                if(variable.isFunctional() || (variable.isData() && variable.getMissingValueCount() == 0)) continue;
                out.add("! Updating "+variable.getName());
                // Each branch opens loops that set i, or i and j, before the Acceptation snippets,
                // which then run once per element.
                if(!variable.getEntity().isMatrix()){
                    if(variable.isData()){
                        // For list data, only the positions listed in one_dim_missing are updated;
                        // observed values stay fixed.
                        out.add("DO missing_index = 1, "+variable.getMissingValueCount());
                        out.add("i=" + variable.getName()+" % one_dim_missing(missing_index)");
                        out.addAll(Acceptation.generateNewValueCode(variable));
                        out.addAll(Acceptation.generateNewValuesFunctionalCode(variable));
                        out.addAll(Acceptation.generateAcceptationFormula(variable));
                        out.addAll(Acceptation.generateAcceptationCode(variable, updateStrategy));
                        out.add("END DO");
                    }else{
                        // Non-data list variables are updated at every element from 1 to the
                        // entity size.
                        out.add("DO i = 1, "+variable.getEntity().getSize());
                        out.addAll(Acceptation.generateNewValueCode(variable));
                        out.addAll(Acceptation.generateNewValuesFunctionalCode(variable));
                        out.addAll(Acceptation.generateAcceptationFormula(variable));
                        out.addAll(Acceptation.generateAcceptationCode(variable, updateStrategy));
                        out.add("END DO");
                    } 
                }else{
                    if(variable.isData()){
                        // Matrix data variables update only the missing cells, taking the row and
                        // column from the two columns of two_dim_missing.
                        out.add("DO missing_index=1, "+variable.getMissingValueCount());
                        out.add("i=" + variable.getName()+" % two_dim_missing(missing_index, 1)");
                        out.add("j=" + variable.getName()+" % two_dim_missing(missing_index, 2)");
                        out.addAll(Acceptation.generateNewValueCode(variable));
                        out.addAll(Acceptation.generateNewValuesFunctionalCode(variable));
                        out.addAll(Acceptation.generateAcceptationFormula(variable));
                        out.addAll(Acceptation.generateAcceptationCode(variable, updateStrategy));
                        out.add("END DO");
                    }else{
                        // The outer loop runs over rows, the Y coordinate, and the inner loop over
                        // columns, the X coordinate, which matches the two_dim extents allocated
                        // in generateMain.
                        out.add("DO i=1, "+variable.getEntity().getYCoordinate().getSize());
                        out.add("DO j=1, "+variable.getEntity().getXCoordinate().getSize());
                        out.addAll(Acceptation.generateNewValueCode(variable));
                        out.addAll(Acceptation.generateNewValuesFunctionalCode(variable));
                        out.addAll(Acceptation.generateAcceptationFormula(variable));
                        out.addAll(Acceptation.generateAcceptationCode(variable, updateStrategy));
                        out.add("END DO");
                        out.add("END DO");
                    }
                }
            }
        }
        out.add("END SUBROUTINE update_all");
        return out;
    }
    
    /**
     * Emits set_functional, which gives each functional variable its starting value. Spatial
     * functionals of entities are filled first, then non-spatial functional globals, then
     * non-spatial functionals of entities.
     */
    private static ArrayList<String> generateSetFunctional(String callParameters, ComputationalModel model) 
            throws InvalidModelException{
        ArrayList<String> out = new ArrayList<String>();
        LinkedList<Variable> variables=model.getVariableList();
        LinkedList<Entity> entities=model.getEntityList();
        out.add("");
        out.add("SUBROUTINE set_functional("+callParameters+")");
        out.add("! This subroutine calculates initial values for functional parameters.");
        out.add("IMPLICIT NONE");
        
        //all variables
        for(Variable current: variables){
            // Each variable is passed with INTENT(INOUT), and the declaration order matches the
            // main program's.
            if(current.isInteger()) out.add("TYPE(variables_int), INTENT(INOUT) :: "+current.getName());
            else out.add("TYPE(variables_real), INTENT(INOUT) :: "+current.getName());
        }
        for(Entity current: entities){
            for(Variable variable: current.getVariableList()){
                if(variable.isInteger()) out.add("TYPE(variables_int), INTENT(INOUT) :: "+variable.getName());
                else out.add("TYPE(variables_real), INTENT(INOUT) :: "+variable.getName());
            }
        }

        out.add("");
        // i2 and j2 are the element indices that correctLooping's loops set and that both
        // start-value generators write to.
        out.add("INTEGER :: sum_int, k, i2, j2, neighbour");
        out.add("REAL (KIND=SELECTED_REAL_KIND(8, 0)) :: sum_real");
        out.add("");


        //Functional-spatial (i2, k)
        for(Entity e: entities){
            for(Variable v: e.getVariableList()){
                // A non-functional or non-spatial variable is left for the later loops or skipped.
                if(!v.isFunctional() || !v.isSpatial()) continue;
                
                //set DO loop for matrix or list
                out.addAll(correctLooping(v, true));
                
                out.addAll(setSpatialStartValue(v));
                
                //end DO
                out.addAll(correctLooping(v, false));
                out.add("");
            }
        }
        
        // Only non-spatial functional globals; correctLooping emits a blank line instead of a
        // loop, since a global has a single value.
        for(Variable variable: model.getVariableList()){
          if(variable.isSpatial() || !variable.isFunctional()) continue;
          
          out.addAll(correctLooping(variable, true));
          
          out.addAll(setFunctionalStartValue(variable));
          
          out.addAll(correctLooping(variable, false));
          out.add("");
        }
        
        //functional-local
        for(Entity e: entities){
            // Non-spatial functional entity variables are evaluated element by element from their
            // equation.
            for(Variable v: e.getVariableList()){
                if(v.isSpatial() || !v.isFunctional()) continue;
                
                //set DO loop for matrix or list
                out.addAll(correctLooping(v, true));
                
                out.addAll(setFunctionalStartValue(v));
                
                //end DO
                out.addAll(correctLooping(v, false));
                out.add("");
            }
        }
        out.add("END SUBROUTINE set_functional");
        out.add("");
        return out;
    }
    
    /**
     * Emits one element's starting value for a spatial functional. It reads only the equation's
     * first parameter: a COUNT equation stores the neighbour count, and any other equation sums
     * the parameter over the element's neighbours.
     */
    private static ArrayList<String> setSpatialStartValue(Variable v) throws InvalidModelException {
        ArrayList<String> out= new ArrayList<String>();
        String[] equation=v.getEquation().getEquation();
        String neighbour="";
        // Only the first parameter is used; any others in the equation are ignored here.
        Variable var=v.getEquation().getParameters()[0];
        String varName=var.getName();
        if(!v.getEntity().isMatrix()){
            // COUNT takes the count from column 1 of the neighbour table, with no loop over
            // neighbours.
            if(equation[0].startsWith("COUNT")){
                out.add(v.getName()+" % one_dim(i2) % value = "+"spatial(i2, 1)");
            }else{
                if(var.isInteger()) out.add("sum_int = 0");
                else out.add("sum_real = 0");
                out.add("! 1 to number of neighbours");
                // k runs over this element's neighbours, and spatial(i2, k + 1) gives the k-th
                // neighbour's index.
                out.add("DO k = 1, spatial(i2, 1)");
                out.add("neighbour = spatial(i2, k + 1)");
                // For a list parameter x this emits sum_int = sum_int + x % one_dim (neighbour) %
                // value, and correctIndexing supplies the selector.
                if(var.isInteger()) out.add("sum_int = sum_int + "+varName+correctIndexing(var, "neighbour")+" % value");
                else out.add("sum_real = sum_real + "+varName+correctIndexing(var, "neighbour")+" % value");
                out.add("END DO");
                //put into variable
                if(var.isInteger()) out.add(v.getName()+" % one_dim(i2) % value = sum_int");
                else out.add(v.getName()+" % one_dim(i2) % value = sum_real");
            }
        }else{
            // In a matrix the neighbour table is indexed by the position along whichever
            // coordinate is spatial: i2 for the Y coordinate, otherwise j2.
            String index1="";
            //index along the spatial coordinate
            if(v.getEntity().getYCoordinate().isSpatial()) index1="i2";
            else index1="j2";
            // The count is read from the neighbour-table row of this cell's position along the
            // spatial coordinate.
            if(equation[0].startsWith("COUNT")){ 
                neighbour="spatial("+index1+", 1)";
                out.add(v.getName()+" % two_dim(i2, j2) % value = "+neighbour);
            }else{
                if(var.isInteger()) out.add("sum_int = 0");
                else out.add("sum_real = 0");
                out.add("! 1 to number of neighbours");
                // The loop bound comes from the same row, so each cell sums over the neighbours of
                // its spatial position.
                out.add("DO k = 1, spatial("+index1+", 1)");
                out.add("neighbour = spatial("+index1+", k + 1)");
                if(var.isInteger()) out.add("sum_int = sum_int + "+varName+correctIndexing(var, "neighbour")+" % value");
                else out.add("sum_real = sum_real + "+varName+correctIndexing(var, "neighbour")+" % value");
                out.add("END DO");
                //put into variable
                if(var.isInteger()) out.add(v.getName()+" % two_dim(i2, j2) % value = sum_int");
                else out.add(v.getName()+" % two_dim(i2, j2) % value = sum_real");
            }
        }
        out.add("");
        return out;
    }
    
    /**
     * Turns a functional equation into one Fortran assignment for the current element. Each token
     * equal to a parameter name gets an access selector appended, and the tokens are then joined
     * with no separators.
     */
    private static ArrayList<String> setFunctionalStartValue(Variable v){
        ArrayList<String> out= new ArrayList<String>();
        String[] equation=v.getEquation().getEquation();
        Variable[] parameters = v.getEquation().getParameters();
      // Edits the equation array's tokens in place: every exact match of a parameter's name gets a
      // selector appended.
      for(int i = 0; i < parameters.length; i++){
        // A global parameter always reads its single value at one_dim(1).
        if(parameters[i].getEntity() == null){
          for(int k = 0; k < equation.length; k++){
              if(equation[k].equals(parameters[i].getName())){
                  equation[k] += " % one_dim(1) % value";
              }
          }
        }else if(!parameters[i].getEntity().isMatrix()){
          // A list parameter on v's X coordinate entity is indexed by the column j2, and any other
          // list parameter by the row i2.
          if(parameters[i].getEntity().equals(v.getEntity().getXCoordinate())){
            for(int k = 0; k < equation.length; k++){
                if(equation[k].equals(parameters[i].getName())){
                    equation[k] += " % one_dim(j2) % value";
                }
            }
          }else{
            for(int k = 0; k < equation.length; k++){
                if(equation[k].equals(parameters[i].getName())){
                    equation[k] += " % one_dim(i2) % value";
                }
            }
          }
        }else{
          // A matrix parameter is read at the same cell, two_dim(i2, j2), as the variable being
          // set.
          for(int k = 0; k < equation.length; k++){
                if(equation[k].equals(parameters[i].getName())){
                    equation[k] += " % two_dim(i2, j2) % value";
                }
          }
        }
      }
      // For tokens a, *, b, with a global and b on v's list entity, the result is a % one_dim(1) %
      // value*b % one_dim(i2) % value.
      String pattern="";
      for(int i=0;i<equation.length;i++){ 
        pattern+=equation[i];
      }
      //get value and write into variable 
      if(v.getEntity()==null){
        out.add(v.getName()+" % one_dim(1) % value = "+pattern);
      }else if(!v.getEntity().isMatrix()){
        out.add(v.getName()+" % one_dim(i2) % value = "+pattern);
      }else{
        out.add(v.getName()+" % two_dim(i2, j2) % value = "+pattern);
      }
      return out;
      
    }
    
    /**
     * Emits the opening lines when start is true and the matching closing lines otherwise, so
     * callers must call it twice with the same variable around the body. A global yields a single
     * blank line both times, a list one loop over i2, and a matrix i2 over rows with j2 nested
     * over columns.
     */
    private static ArrayList<String> correctLooping(Variable v, boolean start){
        ArrayList<String> code = new ArrayList<String>();
        if(v.getEntity()==null) code.add("");
        else if(!v.getEntity().isMatrix()) {
            if(start) code.add("DO i2 = 1, "+v.getEntity().getSize());
            else code.add("END DO");
        }else{
            if(start){
                code.add("DO i2 = 1, "+v.getEntity().getYCoordinate().getSize());
                code.add("DO j2 = 1, "+v.getEntity().getXCoordinate().getSize());
            }
            else{
                code.add("END DO");
                code.add("END DO");
            }
        }
        return code;
    }
    
        //return a String to access the given variable at the given index along its spatial dimension
       private static String correctIndexing(Variable v, String index) 
            throws InvalidModelException{
        String index2=null;
        // A neighbour sum needs an entity-indexed parameter; a global one stops generation with an
        // exception.
        if(v.getEntity()==null) throw new InvalidModelException("A spatial variable is affected by a global!");
        else if(!v.getEntity().isMatrix()) index2=" % one_dim ("+index+")";
        else{
            // For a matrix the neighbour index replaces the position along the spatial coordinate
            // and the other position is kept, giving two_dim (neighbour, j2) when Y is spatial and
            // two_dim (i2, neighbour) otherwise.
            if(v.getEntity().getYCoordinate().isSpatial()) index2=" % two_dim ("+index+", j2)";
            else index2=" % two_dim (i2, "+index+")";
        }
        return index2;
    }
}
