/*
 * Describes one model entity: its name, optional data file and spatial matrix file, size, and the
 * variables attached to it. An entity is either one-dimensional or a matrix that combines two
 * other entities as its x and y coordinates. Variable.isOk reads these links to decide which
 * variables may affect which.
 */
package JALVOMEX.datastructures;

import java.util.LinkedList;

/**
 * This class represents an entity of the model and the variables belonging to it.
 */
public class Entity {

    private String name = null;

    private String dataFile = null;

    private String spatialMatrixFile = null;

    private boolean isMatrix = false;

    /**
     * A value of -1 marks size and line length as not yet set.
     */
    private int size = -1;
    private int lineLength = -1;


    /**
     * getVariableList returns this list itself, so changes made through it alter the entity.
     */
    private LinkedList<Variable> variableList;

    /**
     * These are only meaningful for a matrix entity; toString dereferences both whenever isMatrix
     * is true, so they must be set first.
     */
    private Entity xCoordinate = null;
    private Entity yCoordinate = null;

    public Entity() {
        variableList = new LinkedList<Variable>();
    }

    public void addVariable(Variable var) {
        variableList.add(var);
    }

    public LinkedList<Variable> getVariableList() {
        return variableList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setLineLength(int lineLength) {
        this.lineLength = lineLength;
    }

    public int getLineLength() {
        return lineLength;
    }

    public String getDataFile() {
        return dataFile;
    }

    public void setDataFile(String meta) {
        dataFile = meta;
    }

    public boolean isMatrix() {
        return isMatrix;
    }

    public void setMatrix(boolean b) {
        isMatrix = b;
    }

    public String getSpatialMatrixFile(){
        return spatialMatrixFile;
    }

    public void setSpatialMatrixFile(String file){
        spatialMatrixFile = file;
    }

    public Entity getXCoordinate() {
        return xCoordinate;
    }

    public void setXCoordinate(Entity xCoordinate) {
        this.xCoordinate = xCoordinate;
    }

    public Entity getYCoordinate() {
        return yCoordinate;
    }

    public void setYCoordinate(Entity yCoordinate) {
        this.yCoordinate = yCoordinate;
    }

    /**
     * An entity counts as spatial exactly when a spatial matrix file name has been set.
     */
    public boolean isSpatial(){
        if(spatialMatrixFile==null){
            return false;
        }else{
            return true;
        }
    }

    public String toString() {
        String out = "";
        out += "ENTITY " + getName();
        if (getDataFile() != null) {
            out += " \"" + getDataFile() + "\"";
        }
        // A matrix entity prints its coordinate entities and never its spatial matrix file, even
        // when one is set.
        if (isMatrix()) {
            out += ", combines(" + getXCoordinate().getName();
            out += ", " + getYCoordinate().getName() + ")";
        }else if(getSpatialMatrixFile() != null){
            out += ", " + getSpatialMatrixFile();
        }

        out += " size " + getSize() + "\n";

        out += "\tVariables: \n";

        for (Variable var : getVariableList()) {
            out += "\t" + var + "\n";
        }

        return out;
    }

}
