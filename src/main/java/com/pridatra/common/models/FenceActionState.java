/*
 * Pairs the UI action in effect with the fence it concerns.
 */
package com.pridatra.common.models;

public class FenceActionState {
    public UiActions.ACTION currentAction;
    public Fence currentFence;
}
