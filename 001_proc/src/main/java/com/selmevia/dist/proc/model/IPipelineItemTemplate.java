/*
 * Joins pipeline item and sink template contracts without adding methods.
 */
package com.selmevia.dist.proc.model;

public interface IPipelineItemTemplate extends IPipelineItem, ISinkTemplate {

}
