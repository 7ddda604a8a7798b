/*
 * Shows up to 500 commands from PSMessageStorage in a table and keeps the user's selection across
 * reloads. initialize builds five columns, binds the commands list and fills it once. Each
 * doReloadView replaces the list contents, reverses them, re-applies any column sort and selects
 * the saved command again.
 */
package bratatix.wp.view;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import bratatix.utils.view.ColumnFormatter;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.PSMessageStorage;
import bratatix.wp.model.messages.pscommands.PSCommand;

public class CommandHistoryViewController extends BaseViewController {
    /**
     * Cap on how many commands are requested from storage for each reload.
     */
    private static final int COMMANDS_IN_LIST = 500;

    @FXML
    private TableView<PSCommand> tableView;
    
    private final ObservableList<PSCommand> commands = FXCollections.observableArrayList();

    public CommandHistoryViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
        super(devicesController, messageController, commandStatusReceiver);
    }

    public void initialize() {
        tableView.getColumns().clear();

        TableColumn<PSCommand, Integer> idCol = new TableColumn("ID");
        TableColumn<PSCommand, String> typeCol = new TableColumn("Command");
        TableColumn<PSCommand, String> contentCol = new TableColumn("Content");
        TableColumn<PSCommand, String> statusCol = new TableColumn("Status");
        TableColumn<PSCommand, Date> datelCol = new TableColumn("Date");

        idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
        typeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.25));
        contentCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.3));
        statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.15));
        datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(.2));

        idCol.setSortable(true);
        typeCol.setSortable(true);
        contentCol.setSortable(false);
        statusCol.setSortable(false);
        datelCol.setSortable(true);

        idCol.setCellValueFactory(new PropertyValueFactory("applicationId"));
        typeCol.setCellValueFactory(new PropertyValueFactory("typeString"));
        contentCol.setCellValueFactory(new PropertyValueFactory("contentString"));
        statusCol.setCellValueFactory(new PropertyValueFactory("statusStr"));
        datelCol.setCellValueFactory(new PropertyValueFactory("timestamp"));

        datelCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

        tableView.getColumns().addAll(idCol, typeCol, contentCol, statusCol, datelCol);
        tableView.setItems(commands);

        // Fills the table once as soon as the columns are set up.
        reloadView();
    }

    @Override
    public void doReloadView() {
        // Locking on the list keeps two reloads from interleaving their clear and add steps.
        synchronized (commands) {
            // The selection is saved before the list is refilled and selected again afterwards.
            PSCommand selectedCmd = tableView.getSelectionModel().getSelectedItem();

            PSMessageStorage ms = PSMessageStorage.getInstance();
            List<PSCommand> cmds = ms.getCommands(COMMANDS_IN_LIST);
            commands.clear();
            commands.addAll(cmds);
            // Reverses the list in place, flipping the order the storage returned.
            Collections.reverse(commands);

            // Re-applies any sort the user chose on a column, since the list was just replaced.
            tableView.sort();
            tableView.getSelectionModel().select(selectedCmd);
        }
    }
}
