package com.talbevan.uclient.ui;

/**
 * Implemented by elements that can be given a set of smiles.
 */
public interface SmilesTarget {
	void setSmiles(Smiles smiles);
}
