/*
 * Pairs an integer error code with a text description; the checkers here fill it with codes -1,
 * -4, -5 or -6, and only toString() exposes the values.
 */
package unnamed;

public class ErrorInfo {

    private int errorCode;

    private String description;

    public ErrorInfo(int errorCode, String msg) {
        this.errorCode = errorCode;
        this.description = msg;

    }

    public ErrorInfo() {

    }

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "errorCode=" + errorCode +
                ", description='" + description + '\'' +
                '}';
    }

}
