/*
 * Loads SDR parameter definitions from a JSON resource bundled beside this class, and builds a
 * typed parameter object for each entry of the "parameters" array. Each entry gives an id, a type,
 * texts, and numeric min, max, default and step. The type string picks a case that fills missing
 * bounds with that type's range and builds the matching parameter class. Entries without an id or
 * type, or with an unrecognised type, are left out silently. Entries that throw are reported and
 * skipped, and a read or parse failure returns what was gathered so far.
 */
package bratatix.wp.admin.model.sdr;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import bratatix.wp.model.sdr.SDRParameter;
import bratatix.wp.model.sdr.SDRParameterFactory;
import bratatix.wp.model.sdr.SDRParameterUInt32;
import bratatix.wp.model.sdr.SDRParameterUint8;
import bratatix.wp.model.sdr.SDRparameterDouble;

/**
 * <p>This class is a factory to load {@link SDRParameter}s from a
 * .json configuration file</p>
 */
public final class AdminSDRParameterFactory extends SDRParameterFactory {
			
	@Override
	public ArrayList<SDRParameter> loadSDRParameters() {
		ArrayList<SDRParameter> parameters = new ArrayList<SDRParameter>();
		
		InputStream in = AdminSDRParameterFactory.class.getResourceAsStream("sdr_config.json");
		JSONParser jsonParser = new JSONParser();
		try (in) {
			JSONObject root = (JSONObject) jsonParser.parse(new InputStreamReader(in, "UTF-8"));
			
			JSONArray parametersArray = (JSONArray) root.get("parameters");
			for (Object object : parametersArray) {
				try {
					JSONObject jObject = (JSONObject) object;
					Long id = (Long) jObject.get("id");
					String paramType = (String) jObject.get("type");
					String name = (String) jObject.get("name");
					name = name != null ? name : "";
					String category = (String) jObject.get("category");
					category = category != null ? category : "";
					String description = (String) jObject.get("description");
					description = description != null ? description : "";
					// json-simple gives a Double only for numbers written with a fraction or
					// exponent. A bare whole number such as 5 is a Long, so this cast throws and
					// the entry is skipped. These four values must be written like 5.0.
					Double min = (Double) jObject.get("min");
					Double max = (Double) jObject.get("max");
					Double defaultValue = (Double) jObject.get("default");
					Double step = (Double) jObject.get("step");
					// A missing step becomes 0.
					step = step != null ? step.doubleValue() : 0.0;
					
					SDRParameter parameter = null;
					// Without an id or type the parameter stays null, and the check below drops
					// the entry.
					if (id != null && paramType != null) {
						switch (paramType) {
						case "double":
							// -Double.MAX_VALUE is the lowest double, so a missing min sets no lower bound.
							min = min != null ? min.doubleValue() : -Double.MAX_VALUE;
							max = max != null ? max.doubleValue() : Double.MAX_VALUE;
							// A missing default falls back to the minimum, so with no min either
							// it becomes -Double.MAX_VALUE.
							defaultValue = defaultValue != null ? defaultValue.doubleValue() : min;
							parameter = new SDRparameterDouble(id.intValue(), name, description, category, defaultValue, defaultValue, max, min, step);
							break;
						case "uint8":
							min = min != null ? min.doubleValue() : 0.0;
							max = max != null ? max.doubleValue() : 255.0;
							defaultValue = defaultValue != null ? defaultValue.doubleValue() : min;
							// intValue truncates toward zero, so a default of 2.7 becomes 2.
							parameter = new SDRParameterUint8(id.intValue(), name, description, category, defaultValue.intValue(), defaultValue.intValue(), max.intValue(), min.intValue(), step.intValue());
							break;
						case "int":
							// The int bounds widen to double exactly, so intValue turns them back
							// into the same values.
							min = min != null ? min.doubleValue() : Integer.MIN_VALUE;
							max = max != null ? max.doubleValue() : Integer.MAX_VALUE;
							defaultValue = defaultValue != null ? defaultValue.doubleValue() : min;
							// This case builds the same class as "uint8", but with the wider int
							// bounds and values.
							parameter = new SDRParameterUint8(id.intValue(), name, description, category, defaultValue.intValue(), defaultValue.intValue(), max.intValue(), min.intValue(), step.intValue());
							break;
						case "uint_32":
							min = min != null ? min.doubleValue() : 0.0;
							// 4294967295 is the largest unsigned 32-bit value. It fits in a long
							// but not an int, so longValue is used for all values here.
							max = max != null ? max.doubleValue() : 4294967295.0;
							defaultValue = defaultValue != null ? defaultValue.doubleValue() : min;
							parameter = new SDRParameterUInt32(id.intValue(), name, description, category, defaultValue.longValue(), defaultValue.longValue(), max.longValue(), min.longValue(), step.longValue());
							break;		
						}
					}
					
					// Type strings that match no case leave the parameter null and are skipped
					// without a message.
					if (parameter != null) {
						parameters.add(parameter);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("Error parsing sdr parameter");
				}
			}
		} catch (IOException|ParseException e) {
			e.printStackTrace();
		}
		return parameters;
	}
	
}
