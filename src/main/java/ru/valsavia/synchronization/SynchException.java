/*
 * Synchronization error carrying non-null text and an integer code; getLocalizedMessage joins
 * them, so text "Not found" with code 0 reads "Not found, 0".
 */
package ru.valsavia.synchronization;

import java.util.Objects;

public final class SynchException extends Exception {
   private String message;
   private int code;

   public final int getCode() {
      return this.code;
   }

   public final String getErrorMessage() {
      return this.message;
   }

   @Override
   public String getLocalizedMessage() {
      return String.format("%s, %d", this.message, this.code);
   }

   public SynchException(String errMsg, int code) {
      super();
      this.message = Objects.requireNonNull(errMsg, "errMsg");
      this.code = code;
   }
}
