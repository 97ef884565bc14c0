package com.selmevia.dist.proc.designer.model;

/**
 * An error in the model elements.
 */
public class ValidationError {
    /**
     * The element where the error lies, if there is one
     */
    protected ModelElement element;
    
    /**
     * The error message
     */
    protected String errorMessage;
    
    /**
     * Constructor
     * 
     * @param element the element where the error lies, if there is one
     * @param errorMessage The error message
     */
    public ValidationError(ModelElement element, String errorMessage) {
        // element may be null when the error belongs to no single element. Both values are stored
        // as given.
        this.element = element;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Returns the element where the error lies.
     * 
     * @return the element where the error lies.
     */
    public ModelElement getElement() {
        return this.element;
    }
    
    /**
     * Returns the error message.
     * 
     * @return the error message.
     */
    public String getErrorMessage() {
        // May be whatever the constructor received, including null.
        return this.errorMessage;
    }
}
