/*
 * Decodes 13-byte application payloads of type 0x20 into PhySample readings and lists them with
 * one table row per end device. processUplink parses each uplink and posts the table update to the
 * FX thread, where a device's first reading adds a row and later readings overwrite that row's
 * fields. A ControlsFX TableFilter is applied once the columns are built.
 */
package bratatix.wp.demo.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.controlsfx.control.table.TableFilter;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.demo.model.PhySample;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.util.ApplicationLogger;

public class ListOnlyRSSI extends UplinksDemoViewController {

    /**
     * Items of tableView, holding one PhySample per device UUID.
     */
    private ObservableList<PhySample> latestPhySamples = FXCollections.observableArrayList();

    @FXML
    protected TableView<PhySample> tableView;

    private TableFilter<PhySample> filter;

    public ListOnlyRSSI(DevicesController devicesController, MessageController messageController) {
        super(devicesController, messageController);
    }

    @Override
	public void authenticationFinished(boolean autheticated){
		super.authenticationFinished(autheticated);
	}

    @Override
    public void initialize() {
        super.initialize();

        setUpSamplesTable();

        setTitle("Phy Statistics");
        // The filter is applied after setUpSamplesTable so it works on the final set of columns.
        filter = TableFilter.forTableView(tableView).apply();
    }

    private void setUpSamplesTable() {
        tableView.getColumns().clear();

        TableColumn<PhySample, String> deviceCol = new TableColumn<>("End Device");
        // Shows the rssi read from the payload, while the uplink column shows the RSSI reported
        // with the uplink itself.
        TableColumn<PhySample, Integer> appRssiCol = new TableColumn<>("Downlink RSSI");
        TableColumn<PhySample, Integer> uplinkRssiCol = new TableColumn<>("Uplink RSSI");

        TableColumn<PhySample, String> datelCol = new TableColumn<>("Date");

        // Fixed pixel widths, 350 + 200 + 200 + 250 = 1000 in all.
        deviceCol.prefWidthProperty().set(350);
        appRssiCol.prefWidthProperty().set(200);
        uplinkRssiCol.prefWidthProperty().set(200);
        datelCol.prefWidthProperty().set(250);

        deviceCol.setSortable(true);
        appRssiCol.setSortable(false);
        uplinkRssiCol.setSortable(false);
        datelCol.setSortable(false);

        deviceCol.setCellValueFactory(new PropertyValueFactory<PhySample, String>("uuid"));
        appRssiCol.setCellValueFactory(new PropertyValueFactory<PhySample, Integer>("rssi"));
        uplinkRssiCol.setCellValueFactory(new PropertyValueFactory<PhySample, Integer>("uplinkRssi"));

        // The date column shows the uplinkTimeStr text, so its cells hold a String rather than a
        // Date.
        datelCol.setCellValueFactory(new PropertyValueFactory<PhySample, String>("uplinkTimeStr"));

        tableView.getColumns().addAll(deviceCol, appRssiCol, uplinkRssiCol, datelCol);

        tableView.setItems(latestPhySamples);
    }

    /**
     * Returns null unless the payload is exactly 13 bytes and starts with type 0x20; any
     * exception, including the NullPointerException from a null payload, is printed and also
     * yields null.
     */
    private PhySample getPhyReadingFromUplink(PSUplink uplink) {
        PhySample phySample = null;
        byte[] data = uplink.getApplicationData();
        try {
            if(data.length == 13) {
                // Layout, little-endian: a type byte, then 16-bit packet count, RSSI, battery
                // voltage and temperature, then a 32-bit sample time, 1 + 4 × 2 + 4 = 13 bytes.
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                byte appType = buffer.get();
                if (appType == (byte) 0x20) {
                    // The mask reads the packet count as unsigned, so bytes FF FF give 65535; the
                    // next three shorts stay signed, so the same bytes give -1.
                    int npkt = buffer.getShort() & 0xFFFF;
                    int rssi = buffer.getShort();
                    int batteryVoltage = buffer.getShort();
                    int temperature = buffer.getShort();
                    // The seconds value is widened to long before multiplying by 1000, so the
                    // millisecond product is computed in long arithmetic.
                    long intSampleTime = buffer.getInt();
                    Date sampleTime = new Date(intSampleTime * 1000);

                    ApplicationLogger.debug("Sample time: " + intSampleTime + " " + sampleTime.toString());
                    phySample = new PhySample(uplink.getTargetString(), uplink.getTimestamp(), uplink.getRssi(),
                            npkt, rssi, batteryVoltage, temperature, uplink.getCreationDate(), sampleTime);

                    ApplicationLogger.debug("New sample: " + phySample.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phySample;
    }

    @Override
    protected void processUplink(PSUplink uplink) {
        final PhySample sample = getPhyReadingFromUplink(uplink);
        if (sample != null) {
            // The table list is only changed on the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    updateLatestSamples(sample);
                }
            });
        }
    }

    /**
     * Runs on the FX thread. Updating an existing row in place keeps its position in the list;
     * refresh is needed because the list itself does not change for the table to react to.
     */
    private void updateLatestSamples(PhySample sample) {
        String sampleUuid = sample.getUuid();
        Optional<PhySample> matchingObjects = latestPhySamples.stream().filter(p -> p.getUuid().equals(sampleUuid)).findAny();
        PhySample sampleInTable = matchingObjects.orElse(null);
        if (sampleInTable == null) {
            // A device's first reading is stored as a new PhySample built from the decoded one's
            // values.
            sampleInTable = new PhySample(sample.getUuid(), sample.getTimestamp(), sample.getUplinkRssi(), sample.getPackets(), sample.getRssi(), sample.getBatteryVoltage(), sample.getTemperature(), sample.getUplinkTime(), sample.getSampleTime());
            latestPhySamples.add(sampleInTable);
        } else {
            // Update the existing row in place
            sampleInTable.setTimestamp(sample.getTimestamp());
            sampleInTable.setUplinkRssi(sample.getUplinkRssi());
            sampleInTable.setPackets(sample.getPackets());
            sampleInTable.setRssi(sample.getRssi());
            sampleInTable.setBatteryVoltage(sample.getBatteryVoltage());
            sampleInTable.setTemperature(sample.getTemperature());
            sampleInTable.setUplinkTime(sample.getUplinkTime());
            sampleInTable.setSampleTime(sample.getSampleTime());
        }
        tableView.refresh();
    }
}
