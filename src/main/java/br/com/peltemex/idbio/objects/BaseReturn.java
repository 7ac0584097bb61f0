/*
 * Base result of a device call, which stores the raw response and derives its status from field 0
 * of Utils.stringArray's split.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumCIDBIO;

public class BaseReturn {
	private String mensagemCompletaParaAC = "";
	private EnumCIDBIO codRet = EnumCIDBIO.ERROR_UNKNOWN;
	
	public String getMensagemCompletaParaAC() {
		return mensagemCompletaParaAC;
	}
	public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
		this.mensagemCompletaParaAC = mensagemCompletaParaAC;
		// A non-integer field 0 throws NumberFormatException, and an unlisted code stores null.
		this.setCodRet(EnumCIDBIO.getEnum(Integer.parseInt(Utils.stringArray(this.mensagemCompletaParaAC)[0])));
	}
	public EnumCIDBIO getCodRet() {
		return codRet;
	}
	public void setCodRet(EnumCIDBIO codRet) {
		this.codRet = codRet;
	}
}
