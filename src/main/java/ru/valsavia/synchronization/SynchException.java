package ru.valsavia.synchronization;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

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
      Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
      return text;
   }

   public SynchException(String errMsg, int code) {
      super();
      Intrinsics.checkParameterIsNotNull(errMsg, "errMsg");
      this.message = errMsg;
      this.code = code;
   }
}
