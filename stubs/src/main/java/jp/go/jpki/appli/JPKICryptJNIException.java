/*
 * Stand-in for the JPKI client software's exception (that software cannot be had here): it carries
 * a message in the form "<call> <SCARD_CODE: text>".
 */
package jp.go.jpki.appli;

public class JPKICryptJNIException extends Exception {
    public JPKICryptJNIException(String message) {
        super(message);
    }
}
