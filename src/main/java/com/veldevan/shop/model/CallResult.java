/*
 * Immutable result of a call: an optional AppError and an optional text payload, both set once in
 * the constructor and read directly as public final fields.
 */
package com.veldevan.shop.model;

import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;

public class CallResult {
	/*--------------------------------------------------------------------------*
	 * Constructor
	 *--------------------------------------------------------------------------*/
	public CallResult(@Nullable AppError error, @Nullable String payload) {
		super();
		this.error = error;
		// The payload argument is stored under the field name message.
		this.message = payload;
	}
	/*--------------------------------------------------------------------------*
	 * Dynamic Properties
	 *--------------------------------------------------------------------------*/
	@Nullable final public AppError error;
	@Nullable final public String message;
}
