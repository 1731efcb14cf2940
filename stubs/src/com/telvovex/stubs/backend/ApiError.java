// Part of the backend stand-in (see BackendServer): a refused request.
package com.telvovex.stubs.backend;

/** A refused request: HTTP status (4xx for permanent errors), envelope code and message. */
final class ApiError extends RuntimeException {
    final int status;
    final int code;

    ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError badRequest(int code, String message) {
        return new ApiError(400, code, message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, 40400, message);
    }

    static ApiError conflict(int code, String message) {
        return new ApiError(409, code, message);
    }
}
