package unnamed;

/**
 * обработчик результата редактирования поля
 */
public interface TextChangeListener {

    public void onTextChanged(String s);
}
