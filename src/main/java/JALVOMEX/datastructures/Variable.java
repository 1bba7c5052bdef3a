/*
 * Holds one model variable: its type, its kind (data, functional or stochastic), distribution and
 * proposal, equation, owning entity and column, plus two lists of the variables it affects and
 * depends on. Setters fill these fields piecemeal, and isOk then checks that the combination is
 * consistent, including entity-scope rules for the affects list. toString renders the same state
 * for diagnostics.
 */
package JALVOMEX.datastructures;

import java.util.LinkedList;

/**
 * This class represents a variable of the model.
 */
public class Variable {

    private String name;
    private String algorithm;

    private String proposalStrategy;
    private Distribution proposal;
    private Distribution distribution = null;

    private Equation equation;

    /**
     * affects and depends are kept separately: adding to one never updates the other, on this
     * variable or on the other one.
     */
    private LinkedList<Variable> affects;
    private LinkedList<Variable> depends;

    private Entity belongsTo;
    /**
     * column stays -1 until a data column is assigned; toString shows -1 as "*".
     */
    private int column;
    private int missingValues;
    private int updates;
    private boolean data;
    private boolean functional;
    private boolean spatial;
    private boolean typeInteger;
    /**
     * printed is only ever set to true; no method clears it.
     */
    private boolean printed = false;

    public Variable() {
        typeInteger = false;

        missingValues = 0;

        column = -1;

        proposalStrategy = null;

        affects = new LinkedList<Variable>();
        depends = new LinkedList<Variable>();

        spatial = false;
    }

    public LinkedList<Variable> getAffectsList() {
        return this.affects;
    }

    public void addAffected(Variable affected) {
        this.affects.add(affected);
    }

    public LinkedList<Variable> getDependsList() {
        return this.depends;
    }

    public void addDependence(Variable depends) {
        this.depends.add(depends);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
    
    public boolean isData() {
        return data;
    }

    public void setData(boolean b) {
        data = b;
    }

    public Equation getEquation(){
        return equation;
    }

    public void setEquation(Equation equation){
        this.equation = equation;
    }

    public Distribution getDistribution(){
        return distribution;
    }

    public void setDistribution(Distribution distribution){
        this.distribution = distribution;
    }

    public boolean isFunctional(){
        return functional;
    }

    public void setFunctional(boolean functional){
        this.functional = functional;
    }

    public boolean isSpatial(){
        return spatial;
    }

    public void setSpatial(boolean spatial){
        this.spatial = spatial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setProposal(Distribution proposal) {
        this.proposal = proposal;
    }

    public Distribution getProposal() {
        return proposal;
    }
    
    public void setStrategy(String strategy) {
        this.proposalStrategy = strategy;
    }

    public String getStrategy() {
        return proposalStrategy;
    }
    
    public void setUpdates(int i) {
        updates = i;
    }
    
    public int getUpdates() {
        return updates;
    }

    public int getMissingValueCount(){
        return missingValues;
    }
    
    /**
     * The count only grows and nothing here resets it. isOk treats any value above zero as needing
     * both a proposal and a distribution.
     */
    public void incrementMissingValues() {
        missingValues++;
    }

    public boolean isInteger() {
        return typeInteger;
    }

    public void setType(boolean integer) {
        typeInteger = integer;
    }

    public Entity getEntity() {
        return belongsTo;
    }

    public void setEntity(Entity e) {
        belongsTo = e;
    }

    public void setPrinted() {
       printed = true;
    }

    public boolean isPrinted() {
        return printed;
    }

    /**
     * Returns false on the first broken rule. Data with missing values needs both a proposal and a
     * distribution, a functional variable needs an equation, and a variable that is neither data
     * nor functional also needs a proposal and a distribution.
     */
    public boolean isOk(){

        if(data && missingValues > 0 && proposal == null){
            return false;
        }

        if(data && missingValues > 0 && distribution ==null){
            return false;
        }

        if(!functional && !data && proposal==null){
            return false;
        }

        if(functional && equation==null){
            return false;
        }

        if(!functional && !data && distribution==null){
            return false;
        }

        // A variable in a one-dimensional entity may affect only variables in the same entity or
        // in a matrix entity that uses this entity as its x or y coordinate. Global variables,
        // which have no entity, are not allowed targets.
        if(belongsTo!=null && !belongsTo.isMatrix()){
            for(Variable var : affects){
        			if (var.getEntity() == null) {
        			    System.out.println("one-dimensional affects a global");
        			    return false;
        			}
        			if (!var.getEntity().isMatrix()) {
        				if (var.getEntity() != belongsTo) {
        					System.out.println("one-dimensional affects another one-dimensional in a different entity");
        					return false;
        				}
        			}
        			else if (var.getEntity().getXCoordinate() != belongsTo && var.getEntity().getYCoordinate() != belongsTo) {
        				System.out.println("one-dimensional affects an independent intersection");
        				return false;
        			}
            }
        }else if (belongsTo!=null && belongsTo.isMatrix()) {
            //Intersection variables
            for(Variable var : affects){
        			// An intersection variable may affect only variables of its own matrix entity;
        			// a global or one-dimensional target fails.
        			if (var.getEntity() == null) {                
                    System.out.println("Two-dim affects a global");
        				return false;
        			}
        			if (!var.getEntity().isMatrix()) {
                    System.out.println("Intersection variable " + this + " affects the one-dimensional variable " + var);
        				return false;
        			}
                else if (var.getEntity().isMatrix() && var.getEntity() != belongsTo) {
        				System.out.println("two-dim affects an independent intersection");
                    return false;
        			}
            }
        }

        // Variables with no entity skip the affects checks above. A spatial variable needs an
        // entity that is itself spatial or, for a matrix, has at least one spatial coordinate.
        // Unlike the affects checks, these failures print nothing.
        if(spatial){
            if(belongsTo==null){
                return false;
            }

            if(!belongsTo.isMatrix() && ! belongsTo.isSpatial()){
                return false;
            }

            // Both coordinates of a matrix entity must be set here; a null coordinate throws
            // NullPointerException.
            if(belongsTo.isMatrix() && !belongsTo.getXCoordinate().isSpatial() && !belongsTo.getYCoordinate().isSpatial()){
                return false;
            }
            
        }

        return true;
    }

    /**
     * For a real data variable y with no column, distribution or proposal, this yields "REAL y(*)
     * is plain data no proposal distribution ".
     */
    public String toString(){
        String temp = "";

        if(isInteger()){
            temp+="INTEGER ";
        }else{
            temp+="REAL ";
        }

        temp+=getName();

        if(isData()){
            temp+="(";
            if(getColumn()!=-1){
                temp+=getColumn();
            }else{
                temp+="*";
            }
            temp+=")";
        }

        if(isFunctional()){
            temp+=" = " + getEquation();
        }else if(getDistribution()!=null){
            temp+=" ~ " + getDistribution();
        }else if(isData()){
            temp+=" is plain data";
        }else{
            temp+=" is not data, stochastic or functional ???";
        }

        // Proposal status is printed only for variables that are not functional.
        if(!isFunctional()){
            if(getProposal()!=null){
                temp+=" proposal distribution: " + getProposal();
            }else{
                temp+=" no proposal distribution ";
            }
        }

        if(isPrinted()){
            temp+=", is printed";
        }

        if(getUpdates()!=0){
            temp+=", updates=" + getUpdates();
        }

        if(getMissingValueCount()!=0){
            temp+=", " + getMissingValueCount() + " missing values";
        }

        return temp;
    }
}
