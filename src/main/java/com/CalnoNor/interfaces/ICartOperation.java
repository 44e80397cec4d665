/*
 * Callback that receives the cart JSON text after a successful cart request.
 */
package com.CalnoNor.interfaces;

public interface ICartOperation {
    public void onCartChanged(String result);
}
