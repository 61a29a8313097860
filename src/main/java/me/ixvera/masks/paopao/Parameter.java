/*
 * Holds one package-private static flag, isblow, in a class marked deprecated.
 */
package me.ixvera.masks.paopao;

@Deprecated
public class Parameter {

	static boolean isblow;

}
