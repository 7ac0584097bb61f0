/*
 * Reads an identify reply, code|id|score, into a numeric id and score, which stay 0 unless exactly
 * three fields arrive.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

public class IdentifyBioData extends BaseReturn {
	private long id = 0;
	private int score = 0;

	public long getId() {
		return id;
	}

	public int getScore() {
		return score;
	}

	@Override
	public void setMensagemCompletaParaAC(String mensagem) {
		String[] response = Utils.stringArray(mensagem);
		if(response.length==3) {
			super.setMensagemCompletaParaAC(mensagem);
			// Non-numeric fields throw after the base class has already taken the message.
			this.id = Long.parseLong(response[1]);
			this.score = Integer.parseInt(response[2]);
		}
	}
}
