/*
 * Adds no members to IPipelineItem and only marks a distinct type.
 */
package com.selmevia.dist.proc.designer.model;

public interface IPipelineItemTemplate extends IPipelineItem {
}
