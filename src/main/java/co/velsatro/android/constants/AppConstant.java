/*
 * Declares no members; implementing it adds no constants or methods.
 */
package co.velsatro.android.constants;

public interface AppConstant {
}
