/*
 * Holds perceptron training samples as public lists; each TrainingData pairs one input vector with
 * one output vector.
 */
package com.cytaren.demeter;

import com.cytaren.proguard.NonObfuscateable;

import java.util.ArrayList;

public class PerceptronParams implements NonObfuscateable{

	public ArrayList<TrainingData> trainingDataArrayList = new ArrayList<TrainingData>();

	public static class TrainingData implements NonObfuscateable{
	
		public ArrayList<Double> mInputArray  = new ArrayList<Double>();

		public ArrayList<Double> mOutputArray  = new ArrayList<Double>();

		public TrainingData(ArrayList<Double> ip, ArrayList<Double> op){
			mInputArray = ip;
			mOutputArray = op;
		}
	}

	/**
	 * Replaces the whole list rather than appending, and keeps the caller's list by reference, so
	 * later edits to it show here.
	 */
	public void add(ArrayList<TrainingData> training){
		trainingDataArrayList = training;
	}

	public ArrayList<TrainingData> getTrainingDataArrayList(){
		return trainingDataArrayList;
	}
}
