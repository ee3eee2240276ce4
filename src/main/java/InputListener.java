/**
 * Interfaz para recibir eventos.
 */
public interface InputListener {

    /**
     * Llamado cuando se generan eventos.
     *
     * @param type Tipo de evento.
     * @param keyCode Código del evento.
     */
    void onEvent(final int type, final int keyCode);
}
