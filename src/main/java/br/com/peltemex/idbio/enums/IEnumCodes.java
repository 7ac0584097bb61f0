/*
 * Lets a type expose an integer code through getCod.
 */
package br.com.peltemex.idbio.enums;

public interface IEnumCodes {
  int getCod();
}
