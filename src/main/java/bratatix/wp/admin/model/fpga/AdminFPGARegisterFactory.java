/*
 * Loads FPGA register definitions from a JSON resource that sits beside this class, and builds one
 * register, with its bit fields, for each entry of the "parameters" array. The resource is read
 * once as UTF-8, and each register object supplies an "index" and a "fields" array. Each field
 * gets defaults for missing keys and is attached to its register. Failures are contained at three
 * levels: a bad field is reported and skipped, a bad register is dropped, and a read or parse
 * failure returns the list collected so far.
 */
package bratatix.wp.admin.model.fpga;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterFactory;
import bratatix.wp.model.fpga.FPGARegisterField;
import bratatix.wp.util.ApplicationLogger;

/**
 * <p>This class is a factory to load {@link FPGARegister}s from a
 * .json configuration file</p>
 */
public final class AdminFPGARegisterFactory extends FPGARegisterFactory {
			
	@Override
	public ArrayList<FPGARegister> loadRegisters() {
		ApplicationLogger.debug("Load FPGA Registers");
		ArrayList<FPGARegister> registers = new ArrayList<FPGARegister>();
		
		// A relative resource name is looked up in this class's own package.
		InputStream in = AdminFPGARegisterFactory.class.getResourceAsStream("fpga_register_config.json");
		JSONParser jsonParser = new JSONParser();
		try (in) {
			JSONObject root = (JSONObject) jsonParser.parse(new InputStreamReader(in, "UTF-8"));
			
			JSONArray registersArray = (JSONArray) root.get("parameters");
			ApplicationLogger.debug("Total FPGA Registers: " + registersArray.size());
			for (Object object : registersArray) {
				try {
					JSONObject jObject = (JSONObject) object;
					// json-simple reads whole numbers as Long. A missing index throws at intValue,
					// and the catch below drops the whole register.
					Long idx = (Long) jObject.get("index");
					
					FPGARegister register = new FPGARegister(idx.intValue());
					JSONArray fields = (JSONArray) jObject.get("fields");
					for (Object objField : fields) {
						try {
							JSONObject jObjectField = (JSONObject) objField;
							String name = (String) jObjectField.get("name");
							name = name != null ? name : "";
							Long msb = (Long) jObjectField.get("msb");
							Long lsb = (Long) jObjectField.get("lsb");
							String defaultValueStr = (String) jObjectField.get("default");
							// A missing default becomes eight zero hex digits, which is the value
							// 0.
							defaultValueStr = defaultValueStr != null ? defaultValueStr : "00000000";
							String description = (String) jObjectField.get("description");
							description = description != null ? description : "";
							// A missing "write" key means the field is read-only.
							boolean writable = jObjectField.get("write") != null ? (boolean) jObjectField.get("write") : false;
							
							// The default is forced to exactly eight hex digits. "1F" is padded
							// with six '0' characters, because the six NUL chars are replaced,
							// giving "0000001F". A longer string keeps only its first eight
							// characters, so "123456789" becomes "12345678".
							if(defaultValueStr.length() < 8) {
								defaultValueStr = (new String(new char[8 - defaultValueStr.length()])).replace("\0", "0") + defaultValueStr;
							} 
							else {
								defaultValueStr = defaultValueStr.substring(0, 8);
							}
							// Parsing as unsigned lets the full 32-bit range fit in an int. For
							// example "FFFFFFFF" gives -1 instead of overflowing.
							int defaultValue = Integer.parseUnsignedInt(defaultValueStr, 16);
							// A missing msb or lsb throws here, so the field is skipped. The same
							// parsed default fills both value arguments.
							FPGARegisterField field = new FPGARegisterField(register, name, msb.shortValue(), lsb.shortValue(), defaultValue, defaultValue, description, writable);
							register.addField(field);
						} catch (Exception e) {
							System.err.println("Error parsing field");
							e.printStackTrace();
						}
					}
					// The register is kept even when some or all of its fields failed to parse.
					registers.add(register);
				} catch (Exception e) {
					System.err.println("Error parsing register");
				}
			}
		} catch (IOException|ParseException e) {
			e.printStackTrace();
		}
		return registers;
	}
	
}
