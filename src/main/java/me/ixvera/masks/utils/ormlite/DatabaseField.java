/*
 * Runtime-visible marker on entity fields; the provider reads it by reflection to decide which
 * public fields become columns and which ones carry key or uniqueness constraints.
 */
package me.ixvera.masks.utils.ormlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记要存到数据库的 public 字段，字段名就是列名。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseField {
    /** 自增主键，插入时不写 */
    boolean generatedId() default false;

    /** 主键(非自增) */
    boolean id() default false;

    /**
     * Gives the column a UNIQUE constraint when the field is not also a key.
     */
    boolean unique() default false;

    boolean index() default false;
}
