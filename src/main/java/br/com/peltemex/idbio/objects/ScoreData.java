/*
 * Parses a two-field response of status and integer score. Any other field count leaves score 0
 * and the status unchanged.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

public class ScoreData extends BaseReturn {
	private int score = 0;
	
	public int getScore() {
		return score;
	}

	@Override
	public void setMensagemCompletaParaAC(String mensagem) {
		String[] response = Utils.stringArray(mensagem);
		if(response.length==2) {
			super.setMensagemCompletaParaAC(mensagem);
			this.score = Integer.parseInt(response[1]);
		}
	}
}
