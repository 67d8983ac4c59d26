// Stand-in for the host platform: a text that has a value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
