package unnamed;

/**
 * Контейнер, содержащий в себе две панели.
 */
public interface PaneContainer {
    void refresh(); //Обновить контейнер

    /**
     * The container holds exactly two panes, first and second.
     */
    Pane getFirstChild();

    Pane getSecondChild();
}
