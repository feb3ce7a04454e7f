// Stand-in for the platform API.
package kd.bos.dataentity.entity;

/** The value of a multi-language property. */
public class OrmLocaleValue extends LocaleString {
}
