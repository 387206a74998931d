package ru.valsavia.synchronization;

/**
 * Success, failed and canceled end an operation, and the fragment then clears its current
 * operation.
 */
public enum SynchStatus {
    noready,    //В начале, когда нет готовности ничего выполнять
    ready,      //Готовность к интересным для пользователя операциям (из недоступности, т.е. было noready)
    runing,     //Выполнение операции
    success,    //Операция успешно завешена
    failed,     //Операция завершена с ошибкой
    canceled,   //Операция отменена пользователем
}
