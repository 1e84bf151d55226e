/*
 * Adds stylesheet tracking to the XSLT transform: each instance installs its own
 * StyleSheetResolver as URI resolver and reports what that resolver recorded as included
 * stylesheets.
 */
package at.obviTor.secsign.util;

import iaik.ixsil.algorithms.TransformImplXSLT;
import iaik.ixsil.util.ExternalReferenceResolverInterface;

import java.util.Vector;

public class MyTransformImplXSLT extends TransformImplXSLT {

	private StyleSheetResolver styleResolver;
	/**
	 * Static and copied in the constructor, so setResolver affects only instances created
	 * afterwards.
	 */
	private static ExternalReferenceResolverInterface refResolver;
	
	public MyTransformImplXSLT() {
		super();
		styleResolver = new StyleSheetResolver(1);
		styleResolver.setRefResolver(refResolver);
		super.setURIResolver(styleResolver);
	}

	public Vector getIncludedStylesheets(){
		return styleResolver.getIncludedStylesheets();
	}

	public static void setResolver(ExternalReferenceResolverInterface resolver){
		refResolver = resolver;
	}
	
}
