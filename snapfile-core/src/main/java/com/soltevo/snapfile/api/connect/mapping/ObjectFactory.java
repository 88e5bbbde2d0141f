/*
 * JAXB uses this registry to create the connect mapping types and to wrap a ConnectMappings as the
 * root element connectMappings in the package namespace.
 */
package com.soltevo.snapfile.api.connect.mapping;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory implements Serializable {

	private final static QName _ConnectMappings_QNAME = new QName("http://www.soltevo.com/snapfile/api/connect/mapping",
			"connectMappings");

	public ObjectFactory() {
	}

	public UserGroupConnectInfo createUserGroupConnectInfo() {
		return new UserGroupConnectInfo();
	}

	public Mapping createMapping() {
		return new Mapping();
	}

	public ConnectMappings createConnectMappings() {
		return new ConnectMappings();
	}

	/**
	 * ConnectMappings has no root element annotation, so marshalling it as a document root needs
	 * this JAXBElement wrapper; the null scope makes the element global.
	 */
	@XmlElementDecl(namespace = "http://www.soltevo.com/snapfile/api/connect/mapping", name = "connectMappings")
	public JAXBElement<ConnectMappings> createConnectMappings(ConnectMappings value) {
		return new JAXBElement<ConnectMappings>(_ConnectMappings_QNAME, ConnectMappings.class, null, value);
	}

}
