/*
 * Stand-in for the platform's TLS set-up library (com.huawei.communicate.core.ssl), which is not
 * to be had outside the platform. Reads the option file of a certificate dir, for example:
 *
 * <ssl>
 *   <keyStore file="server.p12" type="PKCS12" password="secret"/>
 *   <trustStore file="trust.p12" type="PKCS12" password="secret"/>
 *   <protocol>TLSv1.2</protocol>
 *   <cipherSuites>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384</cipherSuites>
 *   <dhKeySize>2048</dhKeySize>
 * </ssl>
 *
 * Store files are relative to the certificate dir. Every element is optional: without a key store
 * no certificate is presented, without a trust store the JVM's default trust applies, the
 * protocol defaults to TLS, no cipher suites leaves the defaults, and the DH key size is 2048.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.solar.exception.BussinessException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configurator {
    String keyStoreFile;
    String keyStoreType;
    String keyStorePassword;
    String trustStoreFile;
    String trustStoreType;
    String trustStorePassword;
    String protocol;
    String[] cipherSuites;
    String dhKeySize;

    public Configurator(String dir, String optionFile) throws BussinessException {
        File file = new File(dir, optionFile);
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new BussinessException("cannot read SSL option file " + file, e);
        }
        Element keyStore = element(root, "keyStore");
        if (keyStore != null) {
            keyStoreFile = new File(dir, keyStore.getAttribute("file")).getPath();
            keyStoreType = keyStore.getAttribute("type");
            keyStorePassword = keyStore.getAttribute("password");
        }
        Element trustStore = element(root, "trustStore");
        if (trustStore != null) {
            trustStoreFile = new File(dir, trustStore.getAttribute("file")).getPath();
            trustStoreType = trustStore.getAttribute("type");
            trustStorePassword = trustStore.getAttribute("password");
        }
        protocol = text(root, "protocol", "TLS");
        String suites = text(root, "cipherSuites", "");
        cipherSuites = suites.isEmpty() ? new String[0] : suites.split("\\s*,\\s*");
        dhKeySize = text(root, "dhKeySize", "2048");
    }

    private static Element element(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element root, String name, String defaultValue) {
        Element element = element(root, name);
        return element == null ? defaultValue : element.getTextContent().trim();
    }
}
