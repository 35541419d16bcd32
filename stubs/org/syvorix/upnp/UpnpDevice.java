/*
 * Stand-in for the outside UPnP device library that the renderer was written against (no registry
 * serves it): it reads the device description and the service descriptions beside it, and hands
 * the protocol work (SSDP, descriptions, SOAP control, GENA eventing) on to jupnp. It binds to the
 * address in the system property "upnp.address" when set (the start and the tests set 127.0.0.1),
 * else to the device's addresses.
 */
package org.syvorix.upnp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;
import org.syvorix.upnp.control.ActionHandler;
import org.syvorix.upnp.control.EventHandler;
import org.syvorix.upnp.error.UpnpException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.util.Log;

public class UpnpDevice {
	private final Map<String, UpnpService> services = new LinkedHashMap<String, UpnpService>();
	private final List<Icon> icons = new ArrayList<Icon>();
	private final String deviceType, udn, manufacturer, modelDescription;
	private String friendlyName, serialNumber, modelName, modelNumber;
	ActionHandler actionHandler;
	EventHandler eventHandler;
	private UpnpServiceImpl upnp;

	public UpnpDevice(String descriptionFile) throws UpnpException {
		try {
			File file = new File(descriptionFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
			Element device = (Element) root.getElementsByTagName("device").item(0);
			deviceType = text(device, "deviceType");
			udn = text(device, "UDN");
			friendlyName = text(device, "friendlyName");
			manufacturer = text(device, "manufacturer");
			modelDescription = text(device, "modelDescription");
			modelName = text(device, "modelName");
			modelNumber = text(device, "modelNumber");
			serialNumber = text(device, "serialNumber");
			NodeList list = device.getElementsByTagName("service");
			for (int i = 0; i < list.getLength(); i++) {
				Element service = (Element) list.item(i);
				Element scpd = factory.newDocumentBuilder().parse(sibling(file, text(service, "SCPDURL"))).getDocumentElement();
				String serviceId = text(service, "serviceId");
				services.put(serviceId, new UpnpService(this, text(service, "serviceType"), serviceId, scpd));
			}
			list = device.getElementsByTagName("icon");
			for (int i = 0; i < list.getLength(); i++) {
				Element icon = (Element) list.item(i);
				String url = text(icon, "url");
				icons.add(new Icon(text(icon, "mimetype"), Integer.parseInt(text(icon, "width")),
						Integer.parseInt(text(icon, "height")), Integer.parseInt(text(icon, "depth")), url,
						Files.readAllBytes(sibling(file, url).toPath())));
			}
		} catch (Exception e) {
			throw new UpnpException("cannot read " + descriptionFile, e);
		}
	}

	static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/** The service and icon files were copied flat beside the description. */
	private static File sibling(File description, String url) {
		return new File(description.getParentFile(), url.substring(url.lastIndexOf('/') + 1));
	}

	public UpnpService getService(String serviceId) {
		return services.get(serviceId);
	}

	public void setActionHandler(ActionHandler handler) {
		actionHandler = handler;
	}

	public void setEventHandler(EventHandler handler) {
		eventHandler = handler;
	}

	/** The friendly name that control points show. */
	public void setFriendlyName(String name) {
		friendlyName = name;
	}

	/** The serial number. */
	public void setSerialNumber(String serial) {
		serialNumber = serial;
	}

	/** The model name. */
	public void setModelName(String model) {
		modelName = model;
	}

	/** The model number (the software version). */
	public void setModelNumber(String version) {
		modelNumber = version;
	}

	public synchronized void start() {
		try {
			LocalService[] local = new LocalService[services.size()];
			int i = 0;
			for (UpnpService service : services.values())
				local[i++] = service.local;
			LocalDevice device = new LocalDevice(new DeviceIdentity(UDN.valueOf(udn)), DeviceType.valueOf(deviceType),
					new DeviceDetails(friendlyName, new ManufacturerDetails(manufacturer),
							new ModelDetails(modelName, modelDescription, modelNumber), serialNumber, null),
					icons.toArray(new Icon[0]), local);
			upnp = new UpnpServiceImpl(new UpnpConfiguration());
			upnp.startup();
			upnp.getRegistry().addDevice(device);
			for (org.jupnp.model.NetworkAddress address : upnp.getRouter().getActiveStreamServers(null))
				Log.i("UpnpDevice", "description: http://" + address.getAddress().getHostAddress() + ":" + address.getPort()
						+ upnp.getConfiguration().getNamespace().getDescriptorPath(device));
		} catch (Exception e) {
			throw new IllegalStateException("the UPnP device could not start", e);
		}
	}

	public synchronized void stop() {
		if (upnp != null) {
			upnp.shutdown();
			upnp = null;
		}
	}
}
