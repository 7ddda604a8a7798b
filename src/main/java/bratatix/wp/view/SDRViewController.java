/*
 * Builds one sub-view per SDR parameter held by the devices controller. Each sub-view is loaded
 * from SDRParameterView.fxml with its own SDRParameterViewController and placed in the tx, rx_in
 * or rx_out pane according to the parameter's category. The controllers are kept by parameter ID,
 * and each reload asks every one of them to update its input.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.sdr.SDRParameter;

public class SDRViewController extends BaseViewController {

	@FXML
	private Pane txContainer;
	@FXML
	private Pane rxIinContainer;
	@FXML
	private Pane rxOutContainer;
	
	/**
	 * Keyed by parameter ID, so a repeated ID replaces the earlier controller in the map while the
	 * earlier pane stays in its container.
	 */
	private HashMap<Integer, SDRParameterViewController> parameterVCs = new HashMap<>();
	
	public SDRViewController(DevicesController devicesController, MessageController messageController,
			CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}

	public void initialize() {

		synchronized (this) {
			
			Collection<SDRParameter> parameters = devicesController.getSDRParameters();
			
			for (SDRParameter sdrParameter : parameters) {
				
				SDRParameterViewController vc = new SDRParameterViewController(devicesController, this.messageController, commandStatusReceiver, sdrParameter.getId());
				this.parameterVCs.put(sdrParameter.getId(), vc);
				
				FXMLLoader loader = new FXMLLoader(getClass().getResource("SDRParameterView.fxml"));
				
				// The controller must be set before load(), because load() injects the sub-view's
				// FXML fields into it.
				loader.setController(vc);
				
				try {
					Pane newPane = loader.load();
					Pane parent = null;
					
					switch(sdrParameter.getCategory()) {
					case "tx":
						parent = txContainer;
						break;
					case "rx_in":
						parent = rxIinContainer;
						break;
					case "rx_out":
						parent = rxOutContainer;
						break;
					// A category other than the three named ones puts the pane in the tx
					// container.
					default:
						parent = txContainer;
						break;
					}
					
					parent.getChildren().add(newPane);
					
				} catch (IOException e) {
					// A pane that fails to load is not shown, but its controller was already put
					// in the map and still gets updateInput calls.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void doReloadView() {
		
		for (SDRParameterViewController vc : this.parameterVCs.values()) {
			vc.updateInput();
		}
	}

	
	
}
