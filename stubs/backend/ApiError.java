// Backend stand-in (replaces the platform's server): an error answered as the envelope {code, message, data}.
package backend;

public class ApiError extends RuntimeException {
    public final int code;
    public final Object data;

    public ApiError(int code, String message) {
        this(code, message, null);
    }

    public ApiError(int code, String message, Object data) {
        super(message);
        this.code = code;
        this.data = data;
    }
}
