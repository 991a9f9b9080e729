package com.pelberix.wifi.util;

/**
 * 应用常量接口。No implementer reads a member of it yet; it must not repeat names of ICommon or
 * IAction, which CommunicationService implements beside it.
 */
public interface IConstant {
}
