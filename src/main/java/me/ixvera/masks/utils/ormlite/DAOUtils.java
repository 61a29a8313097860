/*
 * Empty public class in the same package as `DAOBase`, with no members.
 */
package me.ixvera.masks.utils.ormlite;

public class DAOUtils {
}
