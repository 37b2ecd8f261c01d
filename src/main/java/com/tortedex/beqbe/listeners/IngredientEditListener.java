/*
 * Three no-argument callbacks, one per button, all of which an implementer must supply.
 */
package com.tortedex.beqbe.listeners;

/**
 * The ingredient editors' delete, cancel and back buttons.
 */
public interface IngredientEditListener {
    void onDeleteIngredient();
    void onCancelEdit();
    void onGoBack();
}
