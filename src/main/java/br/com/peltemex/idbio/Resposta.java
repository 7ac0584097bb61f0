/*
 * Lets a thread that sent a command block until its reply arrives: awaitRespondido waits on a
 * Condition taken from the shared lock, and responder, called from the reply path, stores the
 * message and signals that Condition.
 */
package br.com.peltemex.idbio;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class Resposta {
    private final Lock lock;
    private final Condition condRespondido;
    private boolean respondido = false;
    private String resposta = "";

    public Resposta(final Lock lock) {
        this.lock = lock;
        this.condRespondido = lock.newCondition();
    }

    public void responder(final String mensagem) {
        resposta = mensagem;
        respondido = true;

        lock.lock();
        try {
            condRespondido.signal();
        } finally {
            lock.unlock();
        }
    }

    public String getResposta() {
        return resposta;
    }

    /**
     * The loop also covers a reply that arrived before the wait began, in which case it returns at
     * once without waiting.
     */
    public String awaitRespondido() {
        lock.lock();
        try {
            while ( ! respondido ) {
                condRespondido.await();
            }
        } catch (InterruptedException ex) {
            resposta = "";
        } finally {
            lock.unlock();
        }

        return resposta;
    }
}
