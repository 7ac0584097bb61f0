/*
 * Parses a three-field response of status, template checksum and template text, downgrading the
 * status when the checksum fails.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumCIDBIO;

public class TemplateData extends BaseReturn {
	private String template = "";

	public String getTemplate() {
		return template;
	}
	
	public void setTemplate(String template) {
		this.template = template;
	}
	
	@Override
	public void setMensagemCompletaParaAC(String mensagem) {
		String[] response = Utils.stringArray(mensagem);
		// On any other field count the template stays empty and the status stays as before, which
		// is ERROR_UNKNOWN for a fresh object.
		if(response.length==3) {
			super.setMensagemCompletaParaAC(mensagem);
			this.template = response[2];
			if(!Utils.validateChecksum(response[2], Long.parseLong(response[1]))) {
				this.setCodRet(this.getCodRet() != null && this.getCodRet().getCod() < EnumCIDBIO.SUCCESS.getCod()?this.getCodRet():EnumCIDBIO.ERROR_COMM_USB);
			}
		}
	}
}
