package ru.valsavia.synchronization;

import java.util.Arrays;

import d.e.b.Intrinsics;

/**
 * The text lives in its own field rather than super, so getMessage() returns null.
 */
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
       // For example ("Not found", 5) gives "Not found, 5".
       String text = String.format("%s, %d", Arrays.copyOf(new Object[]{this.message, this.code}, 2));
      Intrinsics.c(text, "java.lang.String.format(format, *args)");
      return text;
   }

   public SynchException(String errMsg, int code) {
      super();
      Intrinsics.d(errMsg, "errMsg");
      this.message = errMsg;
      this.code = code;
   }
}
