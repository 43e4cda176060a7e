/*
 * Gson fills message and success from the same-named JSON keys of a reply.
 */
package com.prisanex.propix;

class UploadResponse {

  @com.google.gson.annotations.SerializedName("message")
  String message;

  @com.google.gson.annotations.SerializedName("success")
  boolean success;

  String getMessage() {
    return message;
  }

  boolean isSuccess() {
    return success;
  }

}
