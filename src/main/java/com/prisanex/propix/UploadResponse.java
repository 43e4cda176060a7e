package com.prisanex.propix;

/**
 * Holds the message and success flag of an upload reply, keyed by the annotated names.
 */
class UploadResponse {

  @b.e.c.x.c_2("message")
  String message;

  @b.e.c.x.c_2("success")
  boolean success;

  String getMessage() {
    return message;
  }

  boolean isSuccess() {
    return success;
  }

}
